/*
 * Drives ChapterActivity's lesson download controls under Robolectric and checks the results in
 * three places: the file under Utils' root directory, the DatabaseHelper row for lesson id "1",
 * and which of the download, pause and delete cards are visible. Before each test the phone is
 * signed in and both storage permissions are granted. openChapter then builds the activity for
 * chapter "1" and blocks until its three lessons are listed, so clicks act on a loaded chapter.
 * The last test skips the download service and sends its two broadcast actions straight to the app
 * to drive the download label.
 */
package com.telravio.eduportlms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.downloader.database.AppDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class ChapterDownloadTest extends DownloadTestBase {
    private ChapterActivity activity;

    @Before
    public void grant() throws Exception {
        signIn(OTHER_PHONE);
        // Both permissions are granted before any activity is built, so the download path starts
        // with them already held.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void openChapter() {
        Intent intent = new Intent(app(), ChapterActivity.class)
                .putExtra("id", "1").putExtra("title", "Motion in a Straight Line").putExtra("subject_id", "1");
        activity = Robolectric.buildActivity(ChapterActivity.class, intent).setup().get();
        RecyclerView rvLesson = activity.findViewById(R.id.rvLesson);
        // The lesson list fills asynchronously, so this polls until the adapter holds three rows
        // before any click or assertion runs.
        waitFor(() -> rvLesson.getAdapter().getItemCount() == 3);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void downloadsTheLessonOnScreenAndDeletesIt() throws Exception {
        openChapter();
        // The download runs off the main thread. The pause card shows straight after the click,
        // and waitFor below holds the test until the completion toast.
        click(R.id.cvDownload);
        assertEquals(View.VISIBLE, visibility(R.id.cvPause));
        waitFor(() -> ShadowToast.showedToast("Download Completed.."));
        File f = file("v1d1file");
        // The saved bytes must equal what the server serves at LESSON_MP4. The row for lesson "1"
        // reads status 1, the same status aDownloadedLessonPlaysFromItsFile expects for a finished
        // lesson.
        assertArrayEquals(mp4(), Files.readAllBytes(f.toPath()));
        assertEquals(1, db().getDownload("1").getStatus());
        assertEquals("0.00MB/0.00MB", ((TextView) activity.findViewById(R.id.tvProgress)).getText().toString());
        // ShadowToast keeps every toast shown during the test, so the start toast can still be
        // checked after the download has finished.
        assertTrue(ShadowToast.showedToast("Download Started.."));
        assertEquals(View.VISIBLE, visibility(R.id.cvDownload));
        assertEquals(View.GONE, visibility(R.id.cvPause));

        click(R.id.cvDelete);
        // Confirms the delete dialog; idling the main looper then runs whatever the confirmation
        // posted to the main thread before the file, row and card are checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(f.exists());
        assertNull(db().getDownload("1"));
        assertEquals(View.GONE, visibility(R.id.cvDelete));
    }

    @Test
    public void pauseStopsARunningDownload() {
        openChapter();
        // The stand-in's worker waits on this lock before it fetches, so the download is still running.
        synchronized (AppDbHelper.class) {
            click(R.id.cvDownload);
            click(R.id.cvPause);
        }
        // Once the lock is released, the paused download reports "Download paused. 1". Nothing was
        // fetched, so no file exists and the row is left at status 0.
        waitFor(() -> ShadowToast.showedToast("Download paused. 1"));
        assertEquals(View.VISIBLE, visibility(R.id.cvDownload));
        assertEquals(View.GONE, visibility(R.id.cvPause));
        assertFalse(file("v1d1file").exists());
        assertEquals(0, db().getDownload("1").getStatus());
    }

    @Test
    public void aDownloadedLessonPlaysFromItsFile() throws Exception {
        // The file and a status-0 row are in place before the chapter opens. After opening, the
        // row reads status 1 and the player's current item is the file's path, so an existing file
        // is treated as downloaded.
        File f = writeMp4("v1d1file");
        db().insertDownload("Distance and displacement", "1", "v1d1file", "", 0);
        openChapter();
        assertEquals(f.getPath(), playing(activity.findViewById(R.id.playerView)));
        assertEquals(1, db().getDownload("1").getStatus());
        assertEquals(View.VISIBLE, visibility(R.id.cvDelete));
        // With the lesson already downloaded, the download click only shows a toast and the pause
        // card stays hidden.
        click(R.id.cvDownload);
        assertTrue(ShadowToast.showedToast("Already Downloaded.."));
        assertEquals(View.GONE, visibility(R.id.cvPause));
    }

    @Test
    public void serviceBroadcastsAboutTheLessonOnScreenSetItsLabel() {
        openChapter();
        // The row's download id is "0", which the download_id extra of the broadcasts below must
        // match.
        db().insertDownload("Distance and displacement", "1", "v1d1file", "0", 0);
        TextView label = activity.findViewById(R.id.tvDownload);
        // The index is the status written to the row: status 2, for instance, must set the label
        // to "  Downloading", with both leading spaces kept.
        String[] labels = {"  Download", "  Queued", "  Downloading", "  Paused", "  Downloaded"};
        for (int status = 0; status < labels.length; status++) {
            db().updateDownloadStatus("v1d1file", status);
            // The integer broadcast carries only the download id, so the label text comes from the
            // status stored in the row just before it.
            broadcast(new Intent("com.cynbus.eduport.integer").putExtra("download_id", 0));
            assertEquals(labels[status], label.getText().toString());
        }
        // A progress broadcast for the same id puts its progress string on the label behind the
        // same two-space prefix.
        broadcast(new Intent("com.cynbus.eduport.progress").putExtra("download_id", 0).putExtra("progress", "1.50MB/3.00MB"));
        assertEquals("  1.50MB/3.00MB", label.getText().toString());
        db().updateDownloadStatus("v1d1file", 1);
        // Both broadcasts name download id 99, which differs from the row's "0". The label
        // therefore keeps "  1.50MB/3.00MB", even though status 1 would map to "  Downloaded".
        broadcast(new Intent("com.cynbus.eduport.integer").putExtra("download_id", 99));
        broadcast(new Intent("com.cynbus.eduport.progress").putExtra("download_id", 99).putExtra("progress", "2.00MB/3.00MB"));
        assertEquals("  1.50MB/3.00MB", label.getText().toString());
    }

    private void broadcast(Intent intent) {
        // Idling the main looper after sending lets the activity's receiver run before the caller
        // reads the label.
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
