/*
 * Helpers for the download tests. They build paths under Utils' root directory, read the expected
 * lesson bytes from the test server at LESSON_MP4, and write those bytes in place. They also give
 * a new DatabaseHelper on each call and report the address the player is on.
 */
package com.telravio.eduportlms;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.telravio.eduportlms.helper.DatabaseHelper;
import com.telravio.eduportlms.helper.Utils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** Files, rows and player state shared by the download tests. */
public abstract class DownloadTestBase extends AppTestBase {
    protected static final String LESSON_MP4 = "/files/lesson.mp4";

    protected File file(String name) {
        return new File(Utils.getRootDirPath(app()), name);
    }

    protected static byte[] mp4() throws Exception {
        // The bytes are read from the server on each call, so comparisons use exactly what a
        // download of LESSON_MP4 receives.
        try (InputStream in = new URL(server.url() + LESSON_MP4).openStream()) {
            return in.readAllBytes();
        }
    }

    protected File writeMp4(String name) throws Exception {
        File f = file(name);
        // Creates the root directory first, so writing does not fail when nothing has been
        // downloaded yet.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), mp4());
        return f;
    }

    protected DatabaseHelper db() {
        return new DatabaseHelper(app());
    }

    protected static String playing(PlayerView view) {
        Player player = view.getPlayer();
        // Returns null when the player has no current item. Otherwise it returns the item's URI as
        // a string, which the chapter test compares with a file's plain path.
        return player.getCurrentMediaItem() == null ? null : player.getCurrentMediaItem().playbackProperties.uri.toString();
    }
}
