/*
 * Opens the exam list for a signed-in phone, waits for three exams, and checks each row's title
 * and status. The scheduled exam's row is disabled and tapping it starts nothing. Tapping the live
 * exam starts QuizActivity with route 3 and that exam's id and title.
 */
package com.telravio.eduportlms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ExamActivityTest extends ScreenTestBase {

    @Test
    public void examsShowTheirStatusAndOpenAsRouteThree() throws Exception {
        signIn(PHONE);
        ExamActivity activity = Robolectric.buildActivity(ExamActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvExam);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        String[][] rows = {{"Mock test 1", "Ended"}, {"Weekly test", "Live"}, {"Final mock", "Scheduled"}};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], text(row(list, i), R.id.tvTitle));
            assertEquals(rows[i][1], text(row(list, i), R.id.tvStatus));
        }
        assertFalse(row(list, 2).isEnabled());
        tap(row(list, 2).findViewById(R.id.rlRoot));
        assertNull(nextStartedActivity());
        tap(row(list, 1).findViewById(R.id.rlRoot));
        started(QuizActivity.class, "route", 3, "id", "2", "title", "Weekly test");
    }

    /**
     * Real down and up touch events let a disabled row swallow the tap as it would on a device.
     * performClick would not do this, since it calls the listener whatever the enabled state.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // The click triggered by ACTION_UP is posted to the main looper, so idling runs it before
        // the caller checks for a started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
