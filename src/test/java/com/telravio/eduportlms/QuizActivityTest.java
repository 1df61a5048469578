/*
 * Tests QuizActivity's saved answers and scoring. open builds the quiz for a route and id, then
 * waits until the count label shows the expected text. That wait covers the question load and also
 * proves which question the quiz resumed on. submit presses submit, waits for the result panel,
 * and checks the right, wrong and unanswered counts.
 */
package com.telravio.eduportlms;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class QuizActivityTest extends ScreenTestBase {

    private ActivityController<QuizActivity> open(int route, String id, String expectedCount) {
        Intent intent = new Intent(app(), QuizActivity.class).putExtra("route", route).putExtra("id", id).putExtra("title", "Quiz " + id);
        ActivityController<QuizActivity> controller = Robolectric.buildActivity(QuizActivity.class, intent).setup();
        waitFor(() -> expectedCount.equals(text(controller.get(), R.id.tvCount)));
        return controller;
    }

    private static RadioGroup options(Activity quiz) {
        return quiz.findViewById(R.id.rgOptions);
    }

    private static void submit(Activity quiz, String right, String wrong, String unanswered) {
        quiz.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> quiz.findViewById(R.id.llResult).getVisibility() == View.VISIBLE);
        assertEquals("Right: " + right, text(quiz, R.id.tvRight));
        assertEquals("Wrong: " + wrong, text(quiz, R.id.tvWrong));
        assertEquals("Unanswered: " + unanswered, text(quiz, R.id.tvUnanswered));
        // The mark equals the right count in every case here, so a wrong answer does not lower it.
        assertEquals("Mark: " + right, text(quiz, R.id.tvMark));
    }

    @Test
    public void keepsAnswersAcrossLeavingAndClearsThemOnSubmit() throws Exception {
        signIn(PHONE);
        ActivityController<QuizActivity> first = open(0, "1", "Question 1 of 3");
        options(first.get()).getChildAt(0).performClick();
        first.get().findViewById(R.id.btnNext).performClick();
        options(first.get()).getChildAt(0).performClick();
        // Option 0 is chosen on questions 1 and 2, then the activity is torn down with question 2
        // on screen.
        first.pause().stop().destroy();

        // Reopening resumes on question 2 with option 0 still checked. Of the two kept answers,
        // one is right and one wrong, and question 3 is unanswered.
        QuizActivity again = open(0, "1", "Question 2 of 3").get();
        assertEquals(options(again).getChildAt(0).getId(), options(again).getCheckedRadioButtonId());
        again.findViewById(R.id.btnNext).performClick();
        submit(again, "1", "1", "1");

        // Submitting cleared the saved state: the quiz restarts at question 1 with nothing checked
        // (-1) and scores all three questions as unanswered.
        QuizActivity fresh = open(0, "1", "Question 1 of 3").get();
        assertEquals(-1, options(fresh).getCheckedRadioButtonId());
        submit(fresh, "0", "0", "3");
    }

    @Test
    public void lessonQuizAndExamLoadAndScoreTheirOwnQuestions() throws Exception {
        signIn(PHONE);
        // Each case holds a route, an id and the expected first question. Routes 2 and 3 both use
        // id "2" yet load different two-question sets.
        String[][] cases = {{"2", "2", "Velocity is a?"}, {"3", "2", "Unit of power?"}};
        for (String[] c : cases) {
            QuizActivity quiz = open(Integer.parseInt(c[0]), c[1], "Question 1 of 2").get();
            assertEquals(c[2], text(quiz, R.id.tvQuestion));
            // Option 1 is the right answer to question 1 in both sets, and question 2 stays
            // unanswered.
            options(quiz).getChildAt(1).performClick();
            submit(quiz, "1", "0", "1");
        }
    }
}
