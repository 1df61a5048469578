/*
 * Launches VideoActivity with a download's file name as the "file" extra. An existing file plays
 * and follows the screen's pause and resume. A missing one removes only that download's row, shows
 * a toast and leaves the player idle.
 */
package com.telravio.eduportlms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class VideoActivityTest extends DownloadTestBase {

    private ActivityController<VideoActivity> launch(String file) {
        Intent intent = new Intent(app(), VideoActivity.class).putExtra("file", file);
        return Robolectric.buildActivity(VideoActivity.class, intent).setup();
    }

    private PlayerView open(String file) {
        return launch(file).get().findViewById(R.id.playerView);
    }

    @Test
    public void playsTheDownloadedFileWhileOnScreen() throws Exception {
        // The extra carries only the name; the player must resolve it to the path writeMp4
        // returned.
        File f = writeMp4("v6d6file");
        ActivityController<VideoActivity> controller = launch("v6d6file");
        PlayerView view = controller.get().findViewById(R.id.playerView);
        assertEquals(f.getPath(), playing(view));
        assertTrue(view.getPlayer().getPlayWhenReady());
        // Pausing the activity must stop playback but keep the player, since resume starts the
        // same player again.
        controller.pause();
        assertFalse(view.getPlayer().getPlayWhenReady());
        controller.resume();
        assertTrue(view.getPlayer().getPlayWhenReady());
    }

    @Test
    public void aMissingFileLosesItsDownloadRow() {
        // Two rows let the test tell that only the row whose file is missing gets deleted; no file
        // is written for either.
        db().insertDownload("Bohr model", "6", "v6d6file", "0", 1);
        db().insertDownload("Quantum numbers", "7", "v7d7file", "0", 1);
        PlayerView view = open("v6d6file");
        assertNull(db().getDownload("6"));
        assertNotNull(db().getDownload("7"));
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());
        assertEquals(Player.STATE_IDLE, view.getPlayer().getPlaybackState());
    }
}
