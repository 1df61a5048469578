/*
 * Checks SubjectActivity against the test server for a signed-in user. Each test launches the
 * screen with a subject id, title and header, waits until the chapter list has rows, then reads
 * rows, the resume card and started intents. Chapter locks follow the user's subscription, which a
 * test sets on the server and resets afterwards. Progress posted to the lesson progress endpoint
 * feeds both the chapter counts and the resume card. A recent video stored in SessionManager is
 * shown on the card instead once the screen resumes.
 */
package com.telravio.eduportlms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telravio.eduportlms.helper.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/** SubjectActivity's chapter list, resume card and practice link. */
public class SubjectActivityTest extends AppTestBase {
    private static final String PROGRESS = "/api/v1/lesson/progress/";

    private ActivityController<SubjectActivity> launch(String id, String header) {
        Intent intent = new Intent(app(), SubjectActivity.class).putExtra("id", id).putExtra("title", "Subject").putExtra("header", header);
        ActivityController<SubjectActivity> c = Robolectric.buildActivity(SubjectActivity.class, intent).setup();
        // Chapters arrive from the server after setup, so wait until the adapter has a row; a
        // subject with no chapters never passes this wait.
        waitFor(() -> ((RecyclerView) c.get().findViewById(R.id.rvChapter)).getAdapter().getItemCount() > 0);
        return c;
    }

    /**
     * Same layout pass as ScreenTestBase.row, with a 3000-pixel height, so the rows asked for get
     * holders.
     */
    private static View row(SubjectActivity a, int i) {
        RecyclerView rv = a.findViewById(R.id.rvChapter);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Every resume path checked here has subject_id "1", so this helper only fits subject 1.
     */
    private static void assertOpensLesson(Intent intent, String chapter, String title, String lesson) {
        assertEquals(ChapterActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(chapter, intent.getStringExtra("id"));
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(lesson, intent.getStringExtra("lesson_id"));
        assertEquals("1", intent.getStringExtra("subject_id"));
    }

    @Test
    public void chaptersShowLockAndProgressByTheSubscription() throws Exception {
        String token = signIn(OTHER_PHONE);
        // Marks lesson 5 (duration 2, progress 2) as watched through; the third chapter's "1/1
        // Completed" and full bar below expect that.
        post(PROGRESS, token, "lesson_id", "5", "duration", "2", "progress", "2");
        SubjectActivity a = launch("1", "PHY").get();
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.rvChapter)).getAdapter().getItemCount());
        // Without a subscription the first chapter stays open while the second is locked and not
        // clickable.
        assertTrue(row(a, 0).isClickable());
        assertEquals("Énergie et travail", text(row(a, 1), R.id.tvTitle));
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.ivLock).getVisibility());
        assertFalse(row(a, 1).isClickable());
        assertEquals("1/1 Completed", text(row(a, 2), R.id.tvProgress));
        assertEquals(100, ((ProgressBar) row(a, 2).findViewById(R.id.pbChapter)).getProgress());
        try {
            // An expiry 30 days ahead unlocks the chapters; getChapters reloads them, and the wait
            // covers the server round trip.
            server.setSubscription(OTHER_PHONE, LocalDate.now().plusDays(30).toString());
            a.getChapters();
            waitFor(() -> row(a, 1).findViewById(R.id.ivLock).getVisibility() == View.GONE);
            assertTrue(row(a, 1).isClickable());
            // Clicking a chapter while subscribed sets the session's free-assist flag.
            row(a, 0).performClick();
            assertTrue(new SessionManager(app()).isFreeAssist());
            // An expiry of yesterday counts as lapsed, so the lock comes back after the next
            // reload.
            server.setSubscription(OTHER_PHONE, LocalDate.now().minusDays(1).toString());
            a.getChapters();
            waitFor(() -> row(a, 1).findViewById(R.id.ivLock).getVisibility() == View.VISIBLE);
        } finally {
            // Runs even when an assertion fails, so later tests do not inherit this user's
            // subscription.
            server.setSubscription(OTHER_PHONE, null);
        }
    }

    @Test
    public void aFailedRefreshStopsTheSpinnerAndSaysSo() throws Exception {
        signIn(OTHER_PHONE);
        // Subject 99 must fail to load, so the activity is built directly; launch would wait for
        // rows that never come.
        Intent intent = new Intent(app(), SubjectActivity.class).putExtra("id", "99").putExtra("title", "Subject").putExtra("header", "PHY");
        SubjectActivity a = Robolectric.buildActivity(SubjectActivity.class, intent).setup().get();
        SwipeRefreshLayout srl = a.findViewById(R.id.srl);
        // The spinner is switched on by hand so the test can see the failure path switch it off.
        srl.setRefreshing(true);
        a.getChapters();
        waitFor(() -> !srl.isRefreshing());
        assertEquals("Could not load chapters", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theResumeCardOpensTheRecentLessonLocalFirst() throws Exception {
        String token = signIn(OTHER_PHONE);
        // Duration 600 and progress 90 give the card's 15 percent (90 / 600) and 8 minutes left
        // ((600 - 90) / 60 = 8.5, shown as 8).
        post(PROGRESS, token, "lesson_id", "5", "duration", "600", "progress", "90");
        ActivityController<SubjectActivity> c = launch("1", "PHY");
        SubjectActivity a = c.get();
        View card = a.findViewById(R.id.llLastVideo);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Wave motion", text(card, R.id.tvVideoTitle));
        assertEquals("8 Min Remaining", text(card, R.id.tvVideoDuration));
        assertEquals(15, ((ProgressBar) a.findViewById(R.id.pbVideo)).getProgress());
        card.performClick();
        assertOpensLesson(nextStartedActivity(), "3", "Waves", "5");
        // A local recent video for lesson 1 (duration 120, progress 60) should take the card after
        // resume: (120 - 60) / 60 gives "1 Min Remaining".
        new SessionManager(app()).addRecentVideo("1", "1", "Distance and displacement", "Motion in a Straight Line", "", 120, 60);
        // The card is expected to refill on resume, so pausing and resuming makes it read the
        // local entry.
        c.pause().resume();
        assertEquals("Distance and displacement", text(card, R.id.tvVideoTitle));
        assertEquals("1 Min Remaining", text(card, R.id.tvVideoDuration));
        card.performClick();
        assertOpensLesson(nextStartedActivity(), "1", "Motion in a Straight Line", "1");
    }

    @Test
    public void aChapterOpensWithItsAssistanceAndPracticeOpensItsQuizzes() throws Exception {
        signIn(OTHER_PHONE);
        SubjectActivity a = launch("2", "CHE").get();
        // Header CHE must pick the top_che drawable as the app bar background; shadowOf exposes
        // the resource the drawable was made from.
        assertEquals(R.drawable.top_che, shadowOf(a.findViewById(R.id.app_bar).getBackground()).getCreatedFromResId());
        row(a, 0).performClick();
        Intent chapter = nextStartedActivity();
        assertEquals(ChapterActivity.class.getName(), chapter.getComponent().getClassName());
        assertEquals("4", chapter.getStringExtra("id"));
        assertEquals("Atomic Structure", chapter.getStringExtra("title"));
        assertEquals("2", chapter.getStringExtra("subject_id"));
        SessionManager session = new SessionManager(app());
        assertTrue(session.isFreeAssist());
        // Opening the chapter also keeps its mentor phone in the session.
        assertEquals("+919876500099", session.getMentorPhone());
        row(a, 0).findViewById(R.id.mcv_practice).performClick();
        Intent quizzes = nextStartedActivity();
        assertEquals(QuizListActivity.class.getName(), quizzes.getComponent().getClassName());
        assertEquals("4", quizzes.getStringExtra("id"));
        // The default of -1 makes a missing route extra fail rather than read as 0.
        assertEquals(0, quizzes.getIntExtra("route", -1));
    }
}
