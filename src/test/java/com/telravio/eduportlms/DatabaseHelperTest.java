/*
 * Checks DatabaseHelper's quiz answers, quiz progress and download rows directly against the
 * Robolectric application's database. The close guard is reset before each test and its error list
 * must be empty afterwards, so close-guard errors raised while a helper method runs fail that
 * test.
 */
package com.telravio.eduportlms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telravio.eduportlms.helper.DatabaseHelper;
import com.telravio.eduportlms.model.DownLoadedVideo;
import com.telravio.eduportlms.model.Lesson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.List;
import java.util.Map;

/** The quiz answers, quiz progress and downloads that DatabaseHelper keeps. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    @Before
    public void forgetEarlierResources() {
        ShadowCloseGuard.reset();
    }

    @After
    public void everyCursorIsClosed() {
        assertEquals(List.of(), ShadowCloseGuard.getErrors());
    }

    @Test
    public void answersAndProgressAreKeptOncePerTypeAndQuiz() {
        // insertQuestion returns false on a first insert and true when it replaces an entry with
        // the same first three arguments. For example, (0, 7, 1, 2) then (0, 7, 1, 3) leaves
        // question 1 mapped to 3.
        assertFalse(db.insertQuestion(0, 7, 1, 2));
        assertTrue(db.insertQuestion(0, 7, 1, 3));
        assertFalse(db.insertQuestion(0, 7, 2, 1));
        // A different first or second argument keeps a separate entry, which the deletes below
        // must leave in place.
        assertFalse(db.insertQuestion(2, 7, 1, 4));
        assertFalse(db.insertQuestion(0, 8, 1, 1));
        assertEquals(Map.of(1, 3, 2, 1), db.getQuestions("0", "7"));
        // Progress follows the same rule on its first two arguments: (0, 7, 1) then (0, 7, 5)
        // reads back 5.
        assertFalse(db.insertQuizProgress(0, 7, 1));
        assertTrue(db.insertQuizProgress(0, 7, 5));
        assertFalse(db.insertQuizProgress(2, 7, 9));
        assertEquals(5, db.getQuizProgress("0", "7"));

        db.deleteQuestions("0", "7");
        db.deleteQuizProgress("0", "7");
        assertTrue(db.getQuestions("0", "7").isEmpty());
        // Progress with no row reads 0 rather than failing.
        assertEquals(0, db.getQuizProgress("0", "7"));
        assertEquals(Map.of(1, 4), db.getQuestions("2", "7"));
        assertEquals(Map.of(1, 1), db.getQuestions("0", "8"));
        assertEquals(9, db.getQuizProgress("2", "7"));
    }

    @Test
    public void downloadsAreFoundByVideoOrDownloadIdAndListedOnceFinished() {
        // The arguments are title, video id, path, download id as text, and status. getDownload
        // finds the row by video id and returns the download id parsed to the int 101.
        db.insertDownload("Motion", "11", "/dl/motion.mp4", "101", 0);
        db.insertDownload("Force", "12", "/dl/force.mp4", "102", 1);
        Lesson motion = db.getDownload("11");
        assertEquals("Motion", motion.getTitle());
        assertEquals("/dl/motion.mp4", motion.getVideo_file());
        assertEquals(101, motion.getDownload_id());
        assertEquals(0, motion.getStatus());
        assertEquals("/dl/motion.mp4", db.getDownloadByDownloadId("101").getVideo_file());
        // Unknown ids in either lookup return null.
        assertNull(db.getDownload("13"));
        assertNull(db.getDownloadByDownloadId("103"));
        // getAllDownloads leaves out the status-0 row, so only Force appears until Motion's status
        // is set to 1.
        List<DownLoadedVideo> done = db.getAllDownloads();
        assertEquals(1, done.size());
        assertEquals("Force", done.get(0).getVdo_file_name());
        assertEquals("/dl/force.mp4", done.get(0).getVdo_path());

        // Status updates and deletes are keyed by path, not by either id.
        db.updateDownloadStatus("/dl/motion.mp4", 1);
        assertEquals(1, db.getDownload("11").getStatus());
        assertEquals(2, db.getAllDownloads().size());
        db.deleteDownload("/dl/motion.mp4");
        assertNull(db.getDownload("11"));
        assertEquals("Force", db.getDownload("12").getTitle());
    }
}
