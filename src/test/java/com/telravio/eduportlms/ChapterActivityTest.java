/*
 * Builds ChapterActivity with Robolectric against the local server and checks its lesson list,
 * ExoPlayer playback, saved progress, bookmarks, sharing, mentor chat, report dialog, speed and
 * quality sheets, fullscreen and player setting. open builds the activity from chapter and
 * optional lesson extras, records it for teardown and waits until the lesson list fills, so every
 * test starts from a loaded chapter. Server effects are checked by posting to the same API with
 * the signed-in token, polled through atServer inside waitFor because saves arrive asynchronously.
 * Playback tests move time with advance, which runs the main looper's clock forward, whereas
 * waitFor only idles it; each opened player is released after the test.
 */
package com.telravio.eduportlms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.telravio.eduportlms.fragment.VideoQualityBottomFragment;
import com.telravio.eduportlms.helper.SessionManager;
import com.telravio.eduportlms.model.VideoQuality;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/** ChapterActivity's lessons, player, progress, bookmarks and lesson actions against the server stand-in. */
public class ChapterActivityTest extends AppTestBase {
    /**
     * Serves both for seeding progress and for the saves under test; lesson durations and progress
     * here are whole seconds.
     */
    private static final String PROGRESS = "/api/v1/lesson/progress/";
    /**
     * Holds every activity built by open, so releasePlayers can free each player, including those
     * from tests that open two activities.
     */
    private final List<ChapterActivity> opened = new ArrayList<>();
    /**
     * Set only by tests that query the server afterwards; lastLesson and lessonOneBookmarked send
     * it as the Authorization token.
     */
    private String token;

    @After
    public void releasePlayers() {
        for (ChapterActivity a : opened) {
            // Releases each ExoPlayer so its playback thread does not outlive the test.
            player(a).release();
        }
    }

    private ActivityController<ChapterActivity> open(String chapter, String lesson) {
        // lesson_id may be null, in which case the chapter's first lesson plays.
        Intent intent = new Intent(app(), ChapterActivity.class).putExtra("id", chapter)
                .putExtra("title", "Chapter " + chapter).putExtra("subject_id", "1").putExtra("lesson_id", lesson);
        // setup runs the lifecycle through resume, so the lesson request has been sent by the time
        // it returns.
        ActivityController<ChapterActivity> c = Robolectric.buildActivity(ChapterActivity.class, intent).setup();
        opened.add(c.get());
        // Waiting here keeps tests from reading an empty list before the server reply is delivered
        // on the main looper.
        waitFor(() -> ((RecyclerView) c.get().findViewById(R.id.rvLesson)).getAdapter().getItemCount() > 0);
        return c;
    }

    private static SimpleExoPlayer player(ChapterActivity a) {
        // The cast assumes the activity put a SimpleExoPlayer into its PlayerView.
        return (SimpleExoPlayer) ((PlayerView) a.findViewById(R.id.playerView)).getPlayer();
    }

    private static View row(ChapterActivity a, int i) {
        RecyclerView rv = a.findViewById(R.id.rvLesson);
        // A RecyclerView without a layout pass has no view holders; measuring and laying it out at
        // 1000 by 3000 pixels binds enough rows for findViewHolderForAdapterPosition to return the
        // short lists used here.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int visibility(ChapterActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Unlike waitFor, idleFor moves the main looper's clock forward 20 ms per step so delayed
     * posts run, and the short sleep gives the player's own threads real time; it fails after 10 s
     * of wall time.
     */
    private static void advance(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private static void playPastOneSecond(SimpleExoPlayer p) throws InterruptedException {
        // Requires a known duration so the position belongs to loaded media, then waits for at
        // least 1000 ms, so a save reports one whole second.
        advance(() -> p.getDuration() > 0 && p.getContentPosition() >= 1000);
    }

    /**
     * Lets a server query serve as a waitFor condition by turning checked exceptions into
     * IllegalStateException, so a failing request ends the test.
     */
    private static BooleanSupplier atServer(Callable<Boolean> check) {
        return () -> {
            try {
                return check.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    private JSONObject lastLesson(String subject) throws Exception {
        // The subject's last_lesson object holds the lesson id, progress and duration saved last
        // for that subject.
        return new JSONObject(post("/api/v1/single/subject/", token, "subject_id", subject)).getJSONObject("last_lesson");
    }

    private boolean lessonOneBookmarked() throws Exception {
        // Lists chapter 1's bookmarked lessons and looks for lesson 1 by id.
        JSONArray lessons = new JSONObject(post("/api/v1/chapter/bookmarks/", token, "chapter_id", "1")).getJSONArray("lessons");
        for (int i = 0; i < lessons.length(); i++) {
            if (lessons.getJSONObject(i).getInt("id") == 1) {
                return true;
            }
        }
        return false;
    }

    private static Dialog sheet(ChapterActivity a) {
        // Idles first so the show transaction commits, then takes the newest fragment, the sheet
        // just opened.
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = a.getSupportFragmentManager().getFragments();
        return ((DialogFragment) fragments.get(fragments.size() - 1)).getDialog();
    }

    /**
     * Opens the quality sheet directly with a single 240 option so radio handling can be tested on
     * a known list; selected is an index into that list, or -1 when none is chosen.
     */
    private static Dialog qualitySheet(ChapterActivity a, int selected) {
        Bundle args = new Bundle();
        args.putSerializable("qualities", new ArrayList<>(List.of(new VideoQuality(0, 240))));
        args.putInt("selected_quality", selected);
        VideoQualityBottomFragment fragment = new VideoQualityBottomFragment();
        fragment.setArguments(args);
        fragment.show(a.getSupportFragmentManager(), null);
        return sheet(a);
    }

    private static void assertViewerOpens(Intent intent) {
        assertEquals(PdfActivity.class.getName(), intent.getComponent().getClassName());
        // Attachments open in PdfActivity through the embedded document viewer URL that wraps the
        // server's notes file.
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + server.url() + "/files/notes.pdf", intent.getStringExtra("url"));
    }

    @Test
    public void aChapterListsItsLessonsAndStreamsTheFirst() throws Exception {
        signIn(OTHER_PHONE);
        ChapterActivity a = open("1", null).get();
        SimpleExoPlayer p = player(a);
        // Chapter 1 has three lessons; the first plays, and it has notes but no quiz, so notes
        // show and the quiz card is hidden.
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.rvLesson)).getAdapter().getItemCount());
        assertEquals("Distance and displacement", text(a.getWindow().getDecorView(), R.id.tvTitle));
        assertEquals(server.url() + "/files/lesson.m3u8", p.getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(p.getPlayWhenReady());
        assertEquals(View.VISIBLE, visibility(a, R.id.ivQuality));
        assertEquals(View.VISIBLE, visibility(a, R.id.cvNotes));
        assertEquals(View.GONE, visibility(a, R.id.cvQuiz));
        // The duration column shows minutes and seconds for a video and the word Attachment for
        // the third row.
        assertEquals("00:02 Min", text(row(a, 0), R.id.tvDuration));
        assertEquals("Attachment", text(row(a, 2), R.id.tvDuration));
    }

    @Test
    public void theLessonAskedForPlaysAndItsQuizOpens() throws Exception {
        signIn(OTHER_PHONE);
        ChapterActivity a = open("1", "2").get();
        assertEquals("Velocity", text(a.getWindow().getDecorView(), R.id.tvTitle));
        assertEquals(View.GONE, visibility(a, R.id.cvNotes));
        // The quiz opens with route 2 and the playing lesson's id and title; the row's own quiz
        // button gives the same lesson id.
        a.findViewById(R.id.cvQuiz).performClick();
        Intent quiz = nextStartedActivity();
        assertEquals(QuizActivity.class.getName(), quiz.getComponent().getClassName());
        assertEquals(2, quiz.getIntExtra("route", -1));
        assertEquals("2", quiz.getStringExtra("id"));
        assertEquals("Velocity", quiz.getStringExtra("title"));
        row(a, 1).findViewById(R.id.cvQuiz).performClick();
        assertEquals("2", nextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void notesOpenTheAttachmentInTheViewer() throws Exception {
        signIn(OTHER_PHONE);
        ChapterActivity a = open("1", null).get();
        a.findViewById(R.id.cvNotes).performClick();
        assertViewerOpens(nextStartedActivity());
        row(a, 0).findViewById(R.id.cvNotes).performClick();
        assertViewerOpens(nextStartedActivity());
        // Clicking the attachment row opens the viewer without changing the playing lesson, as the
        // unchanged title shows.
        row(a, 2).performClick();
        assertViewerOpens(nextStartedActivity());
        assertEquals("Distance and displacement", text(a.getWindow().getDecorView(), R.id.tvTitle));
    }

    @Test
    public void leavingALessonSavesItsProgressAndTheRecentLesson() throws Exception {
        token = signIn(OTHER_PHONE);
        // Progress for lessons 1 and 2 is reset to zero first because the server keeps progress
        // across tests.
        post(PROGRESS, token, "lesson_id", "1", "duration", "2", "progress", "0");
        post(PROGRESS, token, "lesson_id", "2", "duration", "2", "progress", "0");
        ActivityController<ChapterActivity> c = open("1", null);
        SimpleExoPlayer p = player(c.get());
        playPastOneSecond(p);
        // Switching lessons after one second saves lesson 1 with progress 1 of duration 2 and
        // stores it as the recent lesson in the session.
        row(c.get(), 1).performClick();
        assertEquals("Velocity", text(c.get().getWindow().getDecorView(), R.id.tvTitle));
        waitFor(atServer(() -> lastLesson("1").getInt("lesson") == 1));
        assertEquals(1, lastLesson("1").getInt("progress"));
        assertEquals(2, lastLesson("1").getInt("duration"));
        SessionManager session = new SessionManager(app());
        assertTrue(session.isRecent());
        assertEquals("1", session.getReId());
        assertEquals("1", session.getReChapterId());
        assertEquals("Distance and displacement", session.getReTitle());
        assertEquals("Chapter 1", session.getReChapterTitle());
        assertEquals(1, session.getReProgress());
        playPastOneSecond(p);
        // Pausing the activity saves the lesson now playing, lesson 2, as the subject's last
        // lesson.
        c.pause();
        waitFor(atServer(() -> lastLesson("1").getInt("lesson") == 2));
    }

    @Test
    public void aPartLessonResumesAndACompletedOneRestartsUnsaved() throws Exception {
        token = signIn(OTHER_PHONE);
        // Lesson 7 is part watched at 1 of 2 seconds and lesson 6 is complete at 2 of 2; chapter 4
        // lists lesson 6 first, so only that row shows the completion check.
        post(PROGRESS, token, "lesson_id", "7", "duration", "2", "progress", "1");
        post(PROGRESS, token, "lesson_id", "6", "duration", "2", "progress", "2");
        ChapterActivity a = open("4", null).get();
        SimpleExoPlayer p = player(a);
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.lessonCompletionCheckbox).getVisibility());
        assertEquals(View.GONE, row(a, 1).findViewById(R.id.lessonCompletionCheckbox).getVisibility());
        playPastOneSecond(p);
        row(a, 1).performClick();
        // Lesson 7 resumes from its saved second, so its position is already at least 1000 ms.
        assertTrue(p.getContentPosition() >= 1000);
        playPastOneSecond(p);
        row(a, 0).performClick();
        // The completed lesson 6 starts again from the beginning.
        assertTrue(p.getContentPosition() < 1000);
        // Leaving lesson 7 saves it, yet lesson 6 still reads 2 of 2, so replaying a completed
        // lesson does not overwrite its progress.
        waitFor(atServer(() -> lastLesson("2").getInt("lesson") == 7));
        JSONObject six = new JSONObject(post("/api/v1/single/chapter/", token, "chapter_id", "4")).getJSONArray("lesson_progresses").getJSONObject(0);
        assertEquals(6, six.getInt("lesson"));
        assertEquals(2, six.getInt("progress"));
    }

    @Test
    public void bookmarkingALessonOnAndOffReachesTheServer() throws Exception {
        token = signIn(OTHER_PHONE);
        // Clears the bookmark first so the icon starts unfilled.
        post("/api/v1/trigger/bookmark/", token, "lesson_id", "1", "route", "0");
        ImageView first = open("1", null).get().findViewById(R.id.ivBookmark);
        assertEquals(R.drawable.ic_bot_bookmark, shadowOf(first.getDrawable()).getCreatedFromResId());
        first.performClick();
        waitFor(atServer(this::lessonOneBookmarked));
        // A second activity reloads lesson state from the server, so its filled icon shows the
        // bookmark was stored.
        ImageView again = open("1", null).get().findViewById(R.id.ivBookmark);
        assertEquals(R.drawable.ic_bot_bookmark_fill, shadowOf(again.getDrawable()).getCreatedFromResId());
        again.performClick();
        waitFor(atServer(() -> !lessonOneBookmarked()));
        assertEquals(R.drawable.ic_bot_bookmark, shadowOf(again.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareOffersTheInviteLinkThroughAChooser() throws Exception {
        signIn(OTHER_PHONE);
        // The course title set here must appear in the shared text along with the session's
        // dynamic link.
        new SessionManager(app()).setKeyDefaultCourseTitle("SSLC");
        open("1", null).get().findViewById(R.id.ivShare).performClick();
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("SSLC"));
        assertTrue(text.contains("https://links.learnova.example/" + new SessionManager(app()).getDynamicLink()));
    }

    @Test
    public void whatsappOpensTheMentorChatOnlyWithFreeAssistance() throws Exception {
        signIn(OTHER_PHONE);
        ChapterActivity a = open("1", null).get();
        // Without free assistance in the session the button only shows a toast and starts nothing.
        a.findViewById(R.id.cvWhatsapp).performClick();
        assertEquals("Upgrade to premium to use this feature", ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedActivity());
        SessionManager session = new SessionManager(app());
        session.setFreeAssist(true);
        session.setMentorPhone("919876500099");
        // Registers the messaging app's activity with an https VIEW filter so the package manager
        // can resolve the chat intent aimed at its package.
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(whatsapp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(whatsapp, filter);
        a.findViewById(R.id.cvWhatsapp).performClick();
        Intent chat = nextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        // The message names the signed-in user, the chapter title and the playing lesson, and is
        // URL-encoded into the text parameter.
        String message = "Hi.. This is Rahul Menon..\nI've a doubt in :\nChapter : Chapter 1\nVideo : Distance and displacement";
        assertEquals("https://api.whatsapp.com/send?phone=919876500099&text=" + URLEncoder.encode(message, "UTF-8"), chat.getDataString());
    }

    @Test
    public void flagOpensTheReportDialog() throws Exception {
        signIn(OTHER_PHONE);
        open("1", null).get().findViewById(R.id.ivFlag).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.et_new_msg));
        // The positive button closes the dialog once the main looper runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theSpeedSheetSetsThePlayerSpeed() throws Exception {
        signIn(OTHER_PHONE);
        ChapterActivity a = open("1", null).get();
        SimpleExoPlayer p = player(a);
        a.findViewById(R.id.tv_play_back_speed).performClick();
        // The 1.5 option sets the speed and the label shows it; the sheet reopened from the symbol
        // has that option checked.
        sheet(a).findViewById(R.id.rb15x).performClick();
        assertEquals(1.5f, p.getPlaybackParameters().speed, 0);
        assertEquals("1.5", text(a.getWindow().getDecorView(), R.id.tv_play_back_speed));
        a.findViewById(R.id.tv_play_back_speed_symbol).performClick();
        Dialog dialog = sheet(a);
        assertTrue(((RadioButton) dialog.findViewById(R.id.rb15x)).isChecked());
        // Normal resets the speed to 1, the label drops the decimals, and the sheet dismisses
        // itself after the looper runs.
        dialog.findViewById(R.id.rbNormal).performClick();
        assertEquals(1f, p.getPlaybackParameters().speed, 0);
        assertEquals("1", text(a.getWindow().getDecorView(), R.id.tv_play_back_speed));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theQualitySheetOverridesTheTrackAndAutoClearsIt() throws Exception {
        signIn(OTHER_PHONE);
        ChapterActivity a = open("1", null).get();
        DefaultTrackSelector selector = (DefaultTrackSelector) player(a).getTrackSelector();
        // Track info exists only after the stream's playlist is parsed, so time must be advanced
        // first.
        advance(() -> selector.getCurrentMappedTrackInfo() != null);
        a.findViewById(R.id.ivQuality).performClick();
        Dialog offered = sheet(a);
        // On lesson 1's stream the sheet starts on Auto and hides the 240 option, which that
        // stream does not offer.
        assertTrue(((RadioButton) offered.findViewById(R.id.rbAuto)).isChecked());
        assertEquals(View.GONE, offered.findViewById(R.id.rb240).getVisibility());
        TrackGroupArray groups = selector.getCurrentMappedTrackInfo().getTrackGroups(0);
        // The hand-built sheet lets 240 be chosen anyway; choosing it sets a selection override on
        // renderer 0 for the current groups, and Auto clears it.
        qualitySheet(a, -1).findViewById(R.id.rb240).performClick();
        assertTrue(selector.getParameters().hasSelectionOverride(0, groups));
        Dialog chosen = qualitySheet(a, 0);
        assertTrue(((RadioButton) chosen.findViewById(R.id.rb240)).isChecked());
        chosen.findViewById(R.id.rbAuto).performClick();
        assertFalse(selector.getParameters().hasSelectionOverride(0, groups));
    }

    @Test
    public void theQualitySheetOffersEveryVariantOfTheStream() throws Exception {
        signIn(OTHER_PHONE);
        ChapterActivity a = open("1", "2").get();
        DefaultTrackSelector selector = (DefaultTrackSelector) player(a).getTrackSelector();
        // Lesson 2's stream needs its track groups loaded before the sheet can list them.
        advance(() -> selector.getCurrentMappedTrackInfo() != null && selector.getCurrentMappedTrackInfo().getTrackGroups(0).length > 0);
        a.findViewById(R.id.ivQuality).performClick();
        Dialog offered = sheet(a);
        for (int id : new int[]{R.id.rb240, R.id.rb360, R.id.rb540, R.id.rb720, R.id.rb1080}) {
            assertEquals(View.VISIBLE, offered.findViewById(id).getVisibility());
        }
    }

    @Test
    public void fullscreenHidesTheContentInLandscapeAndBackLeavesIt() throws Exception {
        signIn(OTHER_PHONE);
        ChapterActivity a = open("1", null).get();
        View icon = a.findViewById(R.id.exo_fullscreen_icon);
        // Entering fullscreen hides the content, asks for landscape and stretches the player to
        // full height; a second click reverses all three.
        icon.performClick();
        assertEquals(View.GONE, visibility(a, R.id.rlContent));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, a.findViewById(R.id.playerView).getLayoutParams().height);
        icon.performClick();
        assertEquals(View.VISIBLE, visibility(a, R.id.rlContent));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertTrue(a.findViewById(R.id.playerView).getLayoutParams().height > 0);
        icon.performClick();
        // Back while in fullscreen leaves fullscreen instead of finishing the activity.
        a.findViewById(R.id.llBack).performClick();
        assertEquals(View.VISIBLE, visibility(a, R.id.rlContent));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertFalse(a.isFinishing());
    }

    @Test
    public void thePlayerSettingPicksTheFileAndThePlayer() throws Exception {
        signIn(OTHER_PHONE);
        SessionManager session = new SessionManager(app());
        // Player setting 2 streams the mp4 file in ExoPlayer with no quality button; setting 3
        // shows the HTML5 player, which has its own fullscreen toggle.
        session.setPlayer(2);
        ChapterActivity exo = open("1", null).get();
        assertEquals(server.url() + "/files/lesson.mp4", player(exo).getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals(View.GONE, visibility(exo, R.id.ivQuality));
        session.setPlayer(3);
        ChapterActivity html5 = open("1", null).get();
        assertEquals(View.VISIBLE, visibility(html5, R.id.html5Player));
        assertEquals(View.GONE, visibility(html5, R.id.playerView));
        html5.findViewById(R.id.fullScreenLesson).performClick();
        assertEquals(View.GONE, visibility(html5, R.id.rlContent));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, html5.getRequestedOrientation());
        html5.findViewById(R.id.fullScreenLesson).performClick();
        assertEquals(View.VISIBLE, visibility(html5, R.id.rlContent));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, html5.getRequestedOrientation());
    }
}
