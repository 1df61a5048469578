/*
 * Exercises CustomDownloadService against downloads prepared by queue. Each is started with
 * PRDownloader and paused under the AppDbHelper class lock before any bytes arrive. It is then
 * recorded in DatabaseHelper with status 3, using its PRDownloader id as the download id. Creating
 * the service resumes that queue, and the tests wait for it to stop itself. They then read the
 * final status by download id (4 finished, 2 paused from the notification, 5 cancelled, 6 failed),
 * the files on disk, the emptied AppDbHelper models and the broadcasts the chapter screen listens
 * for.
 */
package com.telravio.eduportlms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.downloader.PRDownloader;
import com.downloader.database.AppDbHelper;
import com.telravio.eduportlms.helper.CustomDownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.util.List;

public class CustomDownloadServiceTest extends DownloadTestBase {

    private int queue(String fileName, String path) {
        // A one-element array lets the pause listener lambda, which can only capture effectively
        // final locals, set the flag.
        boolean[] paused = {false};
        int id;
        // Start and pause happen under one hold of the lock, so the pause is in place before the
        // download can fetch anything.
        synchronized (AppDbHelper.class) {
            id = PRDownloader.download(server.url() + path, file(fileName).getParent(), fileName).build()
                    .setOnPauseListener(() -> paused[0] = true).start(null);
            PRDownloader.pause(id);
        }
        // The pause callback arrives asynchronously, so the row is written only after PRDownloader
        // has reported the download paused.
        waitFor(() -> paused[0]);
        // fileName serves as title, video id and path. The download id is the PRDownloader id as
        // text, which is how status() finds the row again.
        db().insertDownload(fileName, fileName, fileName, String.valueOf(id), 3);
        return id;
    }

    private int status(int id) {
        return db().getDownloadByDownloadId(String.valueOf(id)).getStatus();
    }

    private boolean broadcast(String action, int id, String progress) {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Searches every broadcast the app sent during the test. A progress of null matches any
        // progress, and an intent without download_id reads as -1.
        return sent.stream().anyMatch(i -> action.equals(i.getAction()) && i.getIntExtra("download_id", -1) == id
                && (progress == null || progress.equals(i.getStringExtra("progress"))));
    }

    @Test
    public void downloadsTheQueueAndReportsToTheChapterScreen() throws Exception {
        int first = queue("v6d6file", LESSON_MP4), second = queue("v7d7file", LESSON_MP4);
        CustomDownloadService service = Robolectric.buildService(CustomDownloadService.class).create().get();
        // The service stops itself once the queue is done; assertions made before that would race
        // the downloads.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(4, status(first));
        assertEquals(4, status(second));
        assertArrayEquals(mp4(), Files.readAllBytes(file("v6d6file").toPath()));
        assertArrayEquals(mp4(), Files.readAllBytes(file("v7d7file").toPath()));
        // After both complete, the AppDbHelper store in PRDownloader's database package holds no
        // models.
        assertTrue(new AppDbHelper(app()).getAllModels().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(broadcast("com.cynbus.eduport.integer", first, null));
        assertTrue(broadcast("com.cynbus.eduport.integer", second, null));
        // The first download reports "0.00MB/0.00MB", the same text the chapter screen shows after
        // a finished download.
        assertTrue(broadcast("com.cynbus.eduport.progress", first, "0.00MB/0.00MB"));
    }

    @Test
    public void notificationPauseActionPausesThenResumes() throws Exception {
        int id = queue("v6d6file", LESSON_MP4);
        ServiceController<CustomDownloadService> controller;
        // Creating the service under the lock keeps the queued download from fetching until the
        // pause action has been delivered as start id 1. That action is the first one on the
        // foreground notification.
        synchronized (AppDbHelper.class) {
            controller = Robolectric.buildService(CustomDownloadService.class).create();
            Notification.Action pause = shadowOf(controller.get()).getLastForegroundNotification().actions[0];
            assertEquals("Pause", pause.title);
            controller.withIntent(shadowOf(pause.actionIntent).getSavedIntent()).startCommand(0, 1);
        }
        CustomDownloadService service = controller.get();
        waitFor(() -> "Paused".equals(shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE)));
        Notification paused = shadowOf(service).getLastForegroundNotification();
        // The paused notification keeps a progress maximum of 100, while the row moves to status 2
        // and no file is written.
        assertEquals(100, paused.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(2, status(id));
        assertFalse(file("v6d6file").exists());

        // A second start command, with start id 2, resumes the paused download. It then completes
        // with status 4 and the file present, and the service stops itself.
        controller.startCommand(0, 2);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(4, status(id));
        assertTrue(file("v6d6file").exists());
    }

    @Test
    public void cancelledDownloadIsMarkedAndTheServiceStops() {
        int id = queue("v6d6file", LESSON_MP4);
        CustomDownloadService service;
        synchronized (AppDbHelper.class) {
            service = Robolectric.buildService(CustomDownloadService.class).create().get();
            // Cancelling under the lock stops the download before it fetches, and the row ends
            // with status 5.
            PRDownloader.cancelAll();
        }
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(5, status(id));
        assertTrue(new AppDbHelper(app()).getAllModels().isEmpty());
    }

    @Test
    public void failedDownloadIsMarkedAndTheServiceStops() {
        // The missing path makes the download fail: the row gets status 6, no file is written, and
        // an integer broadcast is still sent for the id.
        int id = queue("v6d6file", "/files/missing.mp4");
        CustomDownloadService service = Robolectric.buildService(CustomDownloadService.class).create().get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(6, status(id));
        assertFalse(file("v6d6file").exists());
        assertTrue(broadcast("com.cynbus.eduport.integer", id, null));
        assertTrue(new AppDbHelper(app()).getAllModels().isEmpty());
    }
}
