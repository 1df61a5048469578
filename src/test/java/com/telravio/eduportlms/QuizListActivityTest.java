/*
 * Opens the quiz list for chapter "1" with route 0 and waits for its single quiz. It checks that
 * the row shows serial "1" and the quiz title. Clicking the row must start QuizActivity with route
 * 0 passed through and the quiz's id and title.
 */
package com.telravio.eduportlms;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class QuizListActivityTest extends ScreenTestBase {

    @Test
    public void chapterQuizListOpensAQuiz() throws Exception {
        signIn(PHONE);
        Intent intent = new Intent(app(), QuizListActivity.class).putExtra("id", "1").putExtra("route", 0);
        QuizListActivity activity = Robolectric.buildActivity(QuizListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvQuiz);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        View quiz = row(list, 0);
        assertEquals("1", text(quiz, R.id.tvSN));
        assertEquals("Motion practice", text(quiz, R.id.tvTitle));
        quiz.findViewById(R.id.rlRoot).performClick();
        started(QuizActivity.class, "route", 0, "id", "1", "title", "Motion practice");
    }
}
