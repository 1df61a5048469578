/*
 * Covers MainActivity's start-up paths. A signed-in user sees two subjects, and clicking one opens
 * SubjectActivity with its id and header. Without a session, the activity finishes and opens
 * SignInActivity. With a session whose token the server rejects, it logs out, clears the token and
 * opens SignInActivity.
 */
package com.telravio.eduportlms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.telravio.eduportlms.helper.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    @Test
    public void homeListsTheSubjectsAndOpensOne() throws Exception {
        signIn(PHONE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rvSubject = activity.findViewById(R.id.rvSubject);
        waitFor(() -> rvSubject.getAdapter().getItemCount() == 2);
        // Measuring and laying out the list makes it bind view holders; without that,
        // findViewHolderForAdapterPosition returns null.
        rvSubject.measure(0, 0);
        rvSubject.layout(0, 0, 1000, 1000);
        rvSubject.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.categoryImageView).performClick();
        Intent intent = nextStartedActivity();
        assertEquals(SubjectActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("id"));
        // The second subject opens with id "2" and header "CHE".
        assertEquals("CHE", intent.getStringExtra("header"));
    }

    @Test
    public void loggedOutOpensSignInAndFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(SignInActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedTokenLogsOutToSignIn() {
        SessionManager session = new SessionManager(app());
        session.createLoginSession("bogus", "Anu Thomas", "anu@example.com", PHONE, "", "", "", "STU1001");
        session.setKeyDefaultCourse("1");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The logout follows the rejected request, so this polls; afterwards the token reads as
        // the empty string.
        waitFor(() -> !session.isLoggedIn());
        assertEquals("", session.getDrfToken());
        assertEquals(SignInActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
