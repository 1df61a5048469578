package com.telravio.eduportlms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
        row(list, 1).findViewById(R.id.rlRoot).performClick();
        started(QuizActivity.class, "route", 3, "id", "2", "title", "Weekly test");
    }
}
