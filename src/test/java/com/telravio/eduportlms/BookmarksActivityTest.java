/*
 * Drives the bookmark screens against the local server. A user is signed in, lessons are
 * bookmarked or unbookmarked through the bookmark endpoint, and BookmarksActivity and
 * SubjectBookmarkActivity are built with Robolectric and read once waitFor has let the replies
 * land. Every test signs in OTHER_PHONE, whose bookmarks persist on the server for the whole
 * sandbox, so each test that turns a bookmark on turns it off again at its end.
 */
package com.telravio.eduportlms;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

public class BookmarksActivityTest extends ScreenTestBase {

    private static void bookmark(String token, String lesson, boolean on) throws Exception {
        // Route 1 adds the bookmark and route 0 removes it; removing one that is absent is how
        // tests reach a known empty state.
        post("/api/v1/trigger/bookmark/", token, "lesson_id", lesson, "route", on ? "1" : "0");
    }

    private static Intent subject(String id, String title, String header) {
        // Builds the extras SubjectBookmarkActivity reads; callers set the class on the intent
        // before building the activity.
        return new Intent().putExtra("id", id).putExtra("title", title).putExtra("header", header);
    }

    @Test
    public void bookmarksOpenASubjectsBookmarkedChapters() throws Exception {
        String token = signIn(OTHER_PHONE);
        bookmark(token, "7", true);
        BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        RecyclerView subjects = bookmarks.findViewById(R.id.rvSubject);
        // Two subjects are listed, and the second row is Chemistry, where the bookmarked lesson 7
        // sits.
        waitFor(() -> subjects.getAdapter().getItemCount() == 2);
        assertEquals("Chemistry", text(row(subjects, 1), R.id.categoryName));
        row(subjects, 1).findViewById(R.id.categoryImageView).performClick();
        // The subject's id, title and header are handed on as extras.
        Intent intent = started(SubjectBookmarkActivity.class, "id", "2", "title", "Chemistry", "header", "CHE");

        SubjectBookmarkActivity activity = Robolectric.buildActivity(SubjectBookmarkActivity.class, intent).setup().get();
        assertEquals("Chemistry", text(activity, R.id.categoriesLabel));
        RecyclerView chapters = activity.findViewById(R.id.rvChapter);
        waitFor(() -> chapters.getAdapter().getItemCount() == 1);
        View chapter = row(chapters, 0);
        assertEquals("Atomic Structure", text(chapter, R.id.tvTitle));
        chapter.findViewById(R.id.cvRoot).performClick();
        // The chapter opens with route 1 together with its own id, its title and its subject id.
        started(ChapterActivity.class, "route", 1, "id", "4", "title", "Atomic Structure", "subject_id", "2");
        bookmark(token, "7", false);
    }

    @Test
    public void subjectWithoutBookmarksCloses() throws Exception {
        String token = signIn(OTHER_PHONE);
        // Lessons 6 and 7 are both cleared, so the Chemistry subject has no bookmarks left.
        bookmark(token, "6", false);
        bookmark(token, "7", false);
        Intent intent = subject("2", "Chemistry", "CHE").setClass(app(), SubjectBookmarkActivity.class);
        SubjectBookmarkActivity activity = Robolectric.buildActivity(SubjectBookmarkActivity.class, intent).setup().get();
        // With an empty list the activity finishes itself and shows a toast.
        waitFor(activity::isFinishing);
        assertEquals("No bookmarks found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedRefreshStopsTheSpinnerAndSaysSo() throws Exception {
        signIn(OTHER_PHONE);
        // Subject 99 is unknown to the server, so the chapter request fails.
        Intent intent = subject("99", "Unknown", "PHY").setClass(app(), SubjectBookmarkActivity.class);
        SubjectBookmarkActivity activity = Robolectric.buildActivity(SubjectBookmarkActivity.class, intent).setup().get();
        SwipeRefreshLayout srl = activity.findViewById(R.id.srl);
        // The spinner is turned on by hand so the test can see the failure path turn it off.
        srl.setRefreshing(true);
        activity.getChapters();
        waitFor(() -> !srl.isRefreshing());
        assertEquals("Could not load bookmarks", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookmarkedPremiumChapterOpensOnlyWithALiveSubscription() throws Exception {
        String token = signIn(OTHER_PHONE);
        bookmark(token, "4", true);
        // Three cases for the subscription end: none, yesterday, and thirty days ahead; only the
        // last is live, so only then is the lock hidden.
        String[] ends = {null, LocalDate.now().minusDays(1).toString(), LocalDate.now().plusDays(30).toString()};
        int[] locks = {View.VISIBLE, View.VISIBLE, View.GONE};
        for (int i = 0; i < ends.length; i++) {
            server.setSubscription(OTHER_PHONE, ends[i]);
            Intent intent = subject("1", "Physics", "PHY").setClass(app(), SubjectBookmarkActivity.class);
            RecyclerView chapters = Robolectric.buildActivity(SubjectBookmarkActivity.class, intent).setup().get().findViewById(R.id.rvChapter);
            waitFor(() -> chapters.getAdapter().getItemCount() > 0);
            View premium = null;
            // The premium chapter is found by its title because its row position is not fixed.
            for (int p = 0; p < chapters.getAdapter().getItemCount(); p++) {
                if ("Énergie et travail".equals(text(row(chapters, p), R.id.tvTitle))) {
                    premium = row(chapters, p);
                }
            }
            // The message carries the end date, so a failure shows which case broke.
            assertEquals("end " + ends[i], locks[i], premium.findViewById(R.id.ivLock).getVisibility());
        }
        // Removes the subscription and the bookmark, since server state outlives the test.
        server.setSubscription(OTHER_PHONE, null);
        bookmark(token, "4", false);
    }
}
