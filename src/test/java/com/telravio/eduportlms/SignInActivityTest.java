/*
 * Drives SignInActivity through its phone and OTP fields against the test server. A correct OTP
 * must store the session and start MainActivity as a new task. Empty fields or a wrong code must
 * show a toast and leave the user signed out.
 */
package com.telravio.eduportlms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.telravio.eduportlms.helper.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignInActivityTest extends AppTestBase {
    private SignInActivity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void press(int id) {
        activity.findViewById(id).performClick();
    }

    private void sendOtp(String phone) {
        type(R.id.etPhone, phone);
        press(R.id.btnSendOtp);
        // Sending is not immediate, so wait for its toast before the code the server issued is
        // read.
        waitFor(() -> "OTP sent".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signsInByOtp() throws Exception {
        sendOtp(OTHER_PHONE);
        type(R.id.etOtp, server.lastOtp(OTHER_PHONE));
        press(R.id.btnVerifyOtp);
        waitFor(activity::isFinishing);
        SessionManager session = new SessionManager(app());
        assertTrue(session.isLoggedIn());
        // The saved DRF token is sent on an API call, not only checked for presence.
        post("/api/v1/course/subjects/", session.getDrfToken(), "course_id", "1");
        assertEquals("Rahul Menon", session.getKeyName());
        assertEquals("1", session.getKeyDefaultCourse());
        assertEquals("Plus Two Science", session.getKeyDefaultCourseTitle());
        Intent intent = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Only these two flag bits are compared, so other flags on the intent do not matter;
        // together they clear the task, so Back cannot return to sign-in.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, intent.getFlags() & flags);
    }

    @Test
    public void emptyFieldsAndAWrongOtpAreRefused() {
        press(R.id.btnSendOtp);
        assertEquals("Enter your phone number", ShadowToast.getTextOfLatestToast());
        type(R.id.etPhone, PHONE);
        press(R.id.btnVerifyOtp);
        assertEquals("Enter the OTP", ShadowToast.getTextOfLatestToast());
        sendOtp(PHONE);
        // Picks a code sure to differ from the one issued: 000000, unless that was issued, then
        // 111111.
        type(R.id.etOtp, "000000".equals(server.lastOtp(PHONE)) ? "111111" : "000000");
        press(R.id.btnVerifyOtp);
        // The refusal arrives later, so wait for its toast; after it the screen must still be
        // open, no session saved and nothing started.
        waitFor(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertFalse(new SessionManager(app()).isLoggedIn());
        assertNull(nextStartedActivity());
    }
}
