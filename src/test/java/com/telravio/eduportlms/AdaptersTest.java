/*
 * Robolectric tests that bind ChapterAdapter, LessonAdapter and ExamAdapter rows into one view
 * holder per adapter. They assert the resulting visibility, text, clickability, colour and alpha.
 * Because the same holder is rebound from position to position, each test also checks that a bind
 * clears what the previous position set. Click callbacks append labelled strings to clicks, so one
 * assertion checks both which callbacks fired and in what order.
 */
package com.telravio.eduportlms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.telravio.eduportlms.adapter.ChapterAdapter;
import com.telravio.eduportlms.adapter.ExamAdapter;
import com.telravio.eduportlms.adapter.LessonAdapter;
import com.telravio.eduportlms.listener.OnChapterItemClick;
import com.telravio.eduportlms.listener.OnLessonItemClick;
import com.telravio.eduportlms.model.Chapter;
import com.telravio.eduportlms.model.Exam;
import com.telravio.eduportlms.model.Lesson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** How the chapter, lesson and exam rows show their states. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> clicks = new ArrayList<>();

    /**
     * Calls onBindViewHolder directly, without a RecyclerView, and returns the holder's view so
     * callers can read it after each rebind.
     */
    private <H extends RecyclerView.ViewHolder> View bind(RecyclerView.Adapter<H> adapter, H holder, int position) {
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private static boolean shown(View item, int id) {
        return item.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * open must match both cards' clickability and colour: 0xFFFFFFFF when open, 0xFFE0E0E0 when
     * not.
     */
    private static void assertChapter(View item, boolean lock, boolean schedule, boolean open) {
        assertEquals(lock, shown(item, R.id.ivLock));
        assertEquals(schedule, shown(item, R.id.cvSchedule));
        for (int id : new int[]{R.id.cvRoot, R.id.mcv_practice}) {
            CardView card = item.findViewById(id);
            assertEquals(open, card.isClickable());
            assertEquals(open ? 0xFFFFFFFF : 0xFFE0E0E0, card.getCardBackgroundColor().getDefaultColor());
        }
    }

    @Test
    public void chaptersAreOpenLockedOrScheduledAndShowTheirProgress() {
        // Three days ahead keeps this chapter's date in the future whenever the test runs.
        LocalDate soon = LocalDate.now().plusDays(3);
        Chapter open = new Chapter("1", "Motion", 3, false, "null");
        open.setProgress(2);
        ArrayList<Chapter> chapters = new ArrayList<>(List.of(open, new Chapter("2", "Force", 4, true, null),
                new Chapter("3", "Work", 4, true, soon.toString()), new Chapter("4", "Energy", 4, true, "2020-01-01")));
        OnChapterItemClick listener = new OnChapterItemClick() {
            public void onItemClick(int pos) { clicks.add("chapter " + pos); }
            public void onPracticeItemClick(int pos) { clicks.add("practice " + pos); }
        };
        // The same list goes to both adapters, which differ only in the boolean argument. The free
        // adapter must show Force locked; the premium one must show Work scheduled for a future
        // date and Energy, dated in the past, open.
        ChapterAdapter free = new ChapterAdapter(chapters, context, false, listener);
        ChapterAdapter premium = new ChapterAdapter(chapters, context, true, listener);
        // Created once from the free adapter and reused for every bind below, premium rows
        // included.
        ChapterAdapter.ViewHolder holder = free.onCreateViewHolder(new FrameLayout(context), 0);

        // Locked first, so the open bind that follows must undo the lock icon and the card's
        // closed colour.
        assertChapter(bind(free, holder, 1), true, false, false);
        View item = bind(free, holder, 0);
        assertChapter(item, false, false, true);
        assertEquals("Motion", text(item, R.id.tvTitle));
        assertEquals("2/3 Completed", text(item, R.id.tvProgress));
        // 2 of 3 lessons done gives 2 * 100 / 3 = 66.67, and the bar expects 66, the truncated
        // value.
        assertEquals(66, ((ProgressBar) item.findViewById(R.id.pbChapter)).getProgress());
        item.findViewById(R.id.cvRoot).performClick();
        item.findViewById(R.id.mcv_practice).performClick();
        assertEquals(List.of("chapter 0", "practice 0"), clicks);

        assertChapter(bind(premium, holder, 2), false, true, false);
        // item still refers to the shared holder's view, which now shows position 2; the date is
        // expected as dd-MM-yyyy.
        assertEquals(soon.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), text(item, R.id.tvSchedule));
        assertChapter(bind(premium, holder, 3), false, false, true);
    }

    @Test
    public void lessonsShowNotesQuizAndCompletionMarks() {
        ArrayList<Lesson> lessons = new ArrayList<>(List.of(
                new Lesson("10", "Intro", "v", "d", "t", "notes.pdf", "00:12:30", 1, 1, true, "5", null),
                new Lesson("11", "Recap", "v", "d", "t", "null", "00:05:00", 1, 2, false, null, null),
                new Lesson("12", "Sheet", null, null, null, "sheet.pdf", "00:00:00", 2, 3, true, "6", null)));
        // Lesson 10 is marked true and 11 false; 12 has no entry, so row 2 tests a lesson missing
        // from the map.
        LessonAdapter adapter = new LessonAdapter(lessons, Map.of("10", true, "11", false), context, new OnLessonItemClick() {
            public void onItemClick(int pos) { clicks.add("lesson " + pos); }
            public void onNotesClick(int pos) { clicks.add("notes " + pos); }
            public void onQuizClick(int pos) { clicks.add("quiz " + pos); }
        });
        LessonAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);

        View item = bind(adapter, holder, 0);
        assertEquals("Intro", text(item, R.id.lessonTitle));
        // A duration of 00:12:30 is expected as 12:30 Min, with the hours part left out.
        assertEquals("12:30 Min", text(item, R.id.tvDuration));
        assertTrue(shown(item, R.id.cvNotes) && shown(item, R.id.cvQuiz) && shown(item, R.id.lessonCompletionCheckbox));
        item.performClick();
        item.findViewById(R.id.cvNotes).performClick();
        item.findViewById(R.id.cvQuiz).performClick();
        assertEquals(List.of("lesson 0", "notes 0", "quiz 0"), clicks);

        bind(adapter, holder, 1);
        assertEquals("05:00 Min", text(item, R.id.tvDuration));
        // Row 1 has the text null as its attachment, no quiz and a false mark, so all three extras
        // must be hidden.
        assertFalse(shown(item, R.id.cvNotes) || shown(item, R.id.cvQuiz) || shown(item, R.id.lessonCompletionCheckbox));
        // Binding row 0 again first shows all three extras, so the hiding checked next must come
        // from row 2's own bind.
        bind(adapter, holder, 0);
        bind(adapter, holder, 2);
        // Type 2 shows Attachment instead of a duration.
        assertEquals("Attachment", text(item, R.id.tvDuration));
        assertFalse(shown(item, R.id.cvNotes) || shown(item, R.id.cvQuiz) || shown(item, R.id.lessonCompletionCheckbox));
    }

    @Test
    public void examsAreScheduledLiveOrEnded() {
        ArrayList<Exam> exams = new ArrayList<>();
        for (int status = 0; status < 3; status++) {
            // All three share one time window and differ only in status, so any difference between
            // the rows comes from status.
            exams.add(new Exam("" + status, "Mock " + status, "2030-01-01 10:00:00", "2030-01-01 11:00:00", 60, status));
        }
        ExamAdapter adapter = new ExamAdapter(exams, context, pos -> clicks.add("exam " + pos));
        ExamAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);

        View item = bind(adapter, holder, 0);
        assertEquals("From : 2030-01-01 10:00:00", text(item, R.id.tvFrom));
        String[] labels = {"Scheduled", "Live", "Ended"};
        for (int status = 0; status < 3; status++) {
            bind(adapter, holder, status);
            assertEquals(labels[status], text(item, R.id.tvStatus));
            assertEquals(status > 0, item.isEnabled() && item.isClickable());
            // Status 0 rows are disabled at half alpha; Live and Ended rows are enabled and fully
            // opaque.
            assertEquals(status > 0 ? 1f : .5f, item.getAlpha(), 0f);
        }
        // The holder was last bound to position 2, so the click is reported as exam 2.
        item.findViewById(R.id.rlRoot).performClick();
        assertEquals(List.of("exam 2"), clicks);
    }
}
