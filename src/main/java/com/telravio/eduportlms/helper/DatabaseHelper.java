/*
 * Keeps a local SQLite database with three tables: quiz answers keyed by type, quiz id and
 * question id; quiz progress keyed by type and quiz id; and downloaded videos with title, video
 * id, file, the downloader's id and a numeric status. Each method opens the writable database,
 * does one lookup or change and closes it, so no connection is held between calls. The two quiz
 * insert methods act as upserts, updating the last matching row when one exists and inserting
 * otherwise, and report which path they took. Most failures are caught and turned into default
 * results; the two single-download lookups do not catch.
 */
package com.telravio.eduportlms.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telravio.eduportlms.model.DownLoadedVideo;
import com.telravio.eduportlms.model.Lesson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 4;

    // Database Name
    private static final String DATABASE_NAME = "eduport_db";

    // Table Names
    private static final String TABLE_QUIZ = "quiz";
    /**
     * Holds one progress value per type and quiz id, enforced by insertQuizProgress's lookup
     * rather than by the schema.
     */
    private static final String TABLE_QUIZ_PROGRESS = "quiz_progress";
    /**
     * Holds downloaded and queued videos, whose status column the download service moves through
     * 2, 4, 5 and 6.
     */
    private static final String TABLE_DOWNLOAD = "download";

    // Common column names
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_STATUS  = "status";
    /**
     * Filled by SQLite's CURRENT_TIMESTAMP default when a row is inserted; none of these methods
     * write it.
     */
    private static final String COLUMN_TIME_STAMP  = "timestamp";

    private static final String COLUMN_QUIZ_ID = "quiz_id";
    private static final String COLUMN_QUESTION_ID = "question_id";
    private static final String COLUMN_ANSWER = "answer";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_PROGRESS = "progress";
    private static final String COLUMN_STUDENT_ID = "student_id";

    private static final String COLUMN_VIDEO_ID = "video_id";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_VIDEO_URL = "video_url";
    private static final String COLUMN_IMG = "img";
    private static final String COLUMN_COLOR = "color";
    private static final String COLUMN_CHAPTER_TITLE = "chapter_title";
    private static final String COLUMN_SUBJECT = "subject";
    private static final String COLUMN_CHILD_COUNT = "child_count";
    /**
     * The video_file column is the key that updateDownloadStatus and deleteDownload match on, so
     * every row sharing a file value is changed together.
     */
    private static final String COLUMN_FILE = "video_file";
    /**
     * Holds the downloader's id; insertDownload passes it as a String, and INTEGER affinity stores
     * numeric text as an integer.
     */
    private static final String COLUMN_DOWNLOAD_ID = "download_id";
    private static final String COLUMN_DURATION = "duration";

    // Table Create Statements






    private static final String CREATE_TABLE_QUIZ = "CREATE TABLE IF NOT EXISTS"
            + " " + TABLE_QUIZ + "("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_TYPE + " INTEGER,"
            + COLUMN_QUIZ_ID + " INTEGER,"
            + COLUMN_QUESTION_ID + " INTEGER,"
            + COLUMN_ANSWER + " INTEGER,"
            + COLUMN_TIME_STAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
            + ")";

    /**
     * IF NOT EXISTS lets onUpgrade rerun these statements safely against a database that already
     * has the tables.
     */
    private static final String CREATE_TABLE_QUIZ_PROGRESS = "CREATE TABLE IF NOT EXISTS"
            + " " + TABLE_QUIZ_PROGRESS + "("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_TYPE + " INTEGER,"
            + COLUMN_QUIZ_ID + " INTEGER,"
            + COLUMN_PROGRESS + " INTEGER,"
            + COLUMN_TIME_STAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
            + ")";
    /**
     * Uniqueness of video_id or video_file is not declared, so duplicates are possible and the
     * lookups below take the first match.
     */
    private static final String CREATE_TABLE_DOWNLOAD = "CREATE TABLE IF NOT EXISTS"
            + " " + TABLE_DOWNLOAD + "("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_TITLE + " TEXT,"
            + COLUMN_VIDEO_ID + " TEXT,"
            + COLUMN_IMG + " TEXT,"
            + COLUMN_DURATION + " TEXT,"
            + COLUMN_SUBJECT + " TEXT,"
            + COLUMN_COLOR + " TEXT,"
            + COLUMN_FILE + " TEXT,"
            + COLUMN_DOWNLOAD_ID + " INTEGER,"
            + COLUMN_STATUS + " INTEGER,"
            + COLUMN_TIME_STAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
            + ")";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Table order does not matter because no table references another.
        db.execSQL(CREATE_TABLE_DOWNLOAD);
        db.execSQL(CREATE_TABLE_QUIZ);
        db.execSQL(CREATE_TABLE_QUIZ_PROGRESS);
    }

    /**
     * Rerunning onCreate on upgrade adds tables missing from an older database but keeps existing
     * tables and their rows unchanged, so it never alters columns of a table that already exists.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade create any missing tables
        onCreate(db);
    }

    /**
     * Upserts one answer: returns true when a matching (type, quiz_id, question_id) row existed
     * and was updated, false when a new row was inserted, the cursor was null or any exception
     * occurred.
     */
    public boolean insertQuestion(int type, int quiz_id, int question_id, int answer) {

        SQLiteDatabase db = this.getWritableDatabase();
        try {

            Cursor cursor = db.query(TABLE_QUIZ, new String[]{ COLUMN_ID},
                    COLUMN_TYPE + " = ? AND "+ COLUMN_QUIZ_ID + " = ?"  + " AND "+ COLUMN_QUESTION_ID + " = ?",
                    new String[]{String.valueOf(type), String.valueOf(quiz_id), String.valueOf(question_id)}, null, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // When duplicates exist, only the last row returned by the query gets the new
                    // answer.
                    if (cursor.moveToLast()) {
                        String id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));

                        ContentValues tuple = new ContentValues();
                        tuple.put(COLUMN_ANSWER, answer);
                        db.update(TABLE_QUIZ, tuple, COLUMN_ID + " = ?", new String[]{id});
                        db.close();
                    }
                    cursor.close();
                    return true;
                } else {
                    cursor.close();

                    ContentValues values = new ContentValues();
                    values.put(COLUMN_TYPE, type);
                    values.put(COLUMN_QUIZ_ID, quiz_id);
                    values.put(COLUMN_QUESTION_ID, question_id);
                    values.put(COLUMN_ANSWER, answer);

                    // insert row
                    db.insert(TABLE_QUIZ, null, values);
                    db.close();
                    return false;
                }
            } else {
                // A null cursor counts as failure, with nothing written.
                return false;
            }
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Upserts the progress value for (type, quiz_id), returning true when an existing row was
     * updated and false on insert or failure, following the same lookup-then-write steps as
     * insertQuestion.
     */
    public boolean insertQuizProgress(int type, int quiz_id, int progress){
        SQLiteDatabase db = this.getWritableDatabase();
        try {

            Cursor cursor = db.query(TABLE_QUIZ_PROGRESS, new String[]{ COLUMN_ID},  COLUMN_TYPE + " = ? AND "+ COLUMN_QUIZ_ID + " = ?", new String[]{String.valueOf(type), String.valueOf(quiz_id)}, null, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToLast()) {
                        String id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));

                        ContentValues tuple = new ContentValues();
                        tuple.put(COLUMN_PROGRESS, progress);
                        db.update(TABLE_QUIZ_PROGRESS, tuple, COLUMN_ID + " = ?", new String[]{id});
                        db.close();
                    }
                    cursor.close();
                    return true;
                } else {
                    cursor.close();

                    ContentValues values = new ContentValues();
                    values.put(COLUMN_TYPE, type);
                    values.put(COLUMN_QUIZ_ID, quiz_id);
                    values.put(COLUMN_PROGRESS, progress);

                    // insert row
                    db.insert(TABLE_QUIZ_PROGRESS, null, values);
                    db.close();
                    return false;
                }
            } else {
                db.close();
                return false;
            }
        }catch (Exception e){
            return false;
        }
    }


    /**
     * Inserts one download row with the given status and returns the new row id, or -1 when SQLite
     * rejects the insert.
     */
    public long insertDownload(String title, String video_id, String video_file, String downloadId, int status) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_VIDEO_ID, video_id);
        values.put(COLUMN_FILE, video_file);
        values.put(COLUMN_DOWNLOAD_ID, downloadId);
        values.put(COLUMN_STATUS, status);

        long id = db.insert(TABLE_DOWNLOAD, null, values);
        db.close();
        return id;
    }


    /**
     * Lists only rows whose status is 1, mapping title to the display name and video_file to the
     * path; an exception mid-read returns whatever was collected so far.
     */
    public List<DownLoadedVideo> getAllDownloads() {
        List<DownLoadedVideo> downloads = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            String selectQuery = "SELECT  * FROM " + TABLE_DOWNLOAD + " WHERE "+ COLUMN_STATUS +" = ?";

            Cursor c = db.rawQuery(selectQuery, new String[]{"1"});

            if (c.moveToFirst()) {
                do {
                    DownLoadedVideo video = new DownLoadedVideo();
                    video.setVdo_file_name(c.getString(c.getColumnIndex(COLUMN_TITLE)));
                    video.setVdo_path(c.getString(c.getColumnIndex(COLUMN_FILE)));
                    // adding to the downloads list
                    downloads.add(video);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {

        }
        db.close();
        return downloads;
    }

    /**
     * Builds a question id to answer map for one quiz; if a question id appears in several rows,
     * the last row read overwrites earlier ones.
     */
    public HashMap<Integer, Integer> getQuestions(String type, String quiz_id) {
        HashMap<Integer, Integer> questions = new HashMap<>();
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            String selectQuery = "SELECT  * FROM " + TABLE_QUIZ + " WHERE "+ COLUMN_TYPE +" = ?" + " AND "+ COLUMN_QUIZ_ID + " = ?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{type, quiz_id});

            if (cursor.moveToFirst()) {
                do {
                    questions.put(cursor.getInt(cursor.getColumnIndex(COLUMN_QUESTION_ID)), cursor.getInt(cursor.getColumnIndex(COLUMN_ANSWER)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e){

        }

        db.close();
        return questions;
    }

    /**
     * Returns the progress of the first matching row, or 0 when there is none or the read fails.
     */
    public int getQuizProgress(String type, String quiz_id) {
        int progress = 0;
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            String selectQuery = "SELECT  * FROM " + TABLE_QUIZ_PROGRESS + " WHERE "+ COLUMN_TYPE +" = ?" + " AND "+ COLUMN_QUIZ_ID + " = ?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{type, quiz_id});

            if (cursor.moveToFirst()) {
                progress = cursor.getInt(cursor.getColumnIndex(COLUMN_PROGRESS));
            }
            cursor.close();
        }catch (Exception e){

        }

        db.close();
        return progress;
    }

    /**
     * Finds the first row with the given video_id and copies id, title, file, download id and
     * status into a Lesson; returns null when no row matches, and query errors propagate to the
     * caller.
     */
    public Lesson getDownload(String videoId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_DOWNLOAD + " WHERE "+ COLUMN_VIDEO_ID +" = ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{videoId});

        if (c.moveToFirst()) {
            Lesson download = new Lesson();
            download.setId(c.getString(c.getColumnIndex(COLUMN_ID)));
            download.setTitle(c.getString(c.getColumnIndex(COLUMN_TITLE)));
            download.setVideo_file(c.getString(c.getColumnIndex(COLUMN_FILE)));
            download.setDownload_id(c.getInt(c.getColumnIndex(COLUMN_DOWNLOAD_ID)));
            download.setStatus(c.getInt(c.getColumnIndex(COLUMN_STATUS)));
            c.close();
            db.close();
            return download;
        }

        c.close();
        db.close();
        return null;
    }

    /**
     * Same mapping as getDownload but matched on download_id; the download service calls it with
     * the downloader model's id to find the row whose status it updates.
     */
    public Lesson getDownloadByDownloadId(String downloadId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_DOWNLOAD + " WHERE "+ COLUMN_DOWNLOAD_ID +" = ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{downloadId});

        if (c.moveToFirst()) {
            Lesson download = new Lesson();
            download.setId(c.getString(c.getColumnIndex(COLUMN_ID)));
            download.setTitle(c.getString(c.getColumnIndex(COLUMN_TITLE)));
            download.setVideo_file(c.getString(c.getColumnIndex(COLUMN_FILE)));
            download.setDownload_id(c.getInt(c.getColumnIndex(COLUMN_DOWNLOAD_ID)));
            download.setStatus(c.getInt(c.getColumnIndex(COLUMN_STATUS)));
            c.close();
            db.close();
            return download;
        }

        c.close();
        db.close();
        return null;
    }

    /**
     * Sets the status on every row with this file value; no matching row simply means nothing is
     * updated.
     */
    public void updateDownloadStatus(String videoFile, int status) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues tuple = new ContentValues();
            tuple.put(COLUMN_STATUS, status);
            db.update(TABLE_DOWNLOAD, tuple, COLUMN_FILE + " = ?", new String[]{videoFile});
        }catch (Exception e){

        }
        db.close();
    }

    /**
     * Deletes every row with this file value; the file itself on disk is not touched here.
     */
    public void deleteDownload(String videoFile) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete(TABLE_DOWNLOAD, COLUMN_FILE + " = ?", new String[]{videoFile});
        }catch (Exception e){

        }

        db.close();
    }

    /**
     * Removes all saved answers for one quiz, so a later getQuestions returns an empty map.
     */
    public void deleteQuestions(String type, String quiz_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete(TABLE_QUIZ, COLUMN_TYPE + " = ? AND " + COLUMN_QUIZ_ID + " = ?", new String[]{type, quiz_id});
        }catch (Exception e){

        }

        db.close();
    }

    /**
     * Removes the saved progress for one quiz, so a later getQuizProgress returns 0.
     */
    public void deleteQuizProgress(String type, String quiz_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete(TABLE_QUIZ_PROGRESS, COLUMN_TYPE + " = ? AND " + COLUMN_QUIZ_ID + " = ?", new String[]{type, quiz_id});
        }catch (Exception e){

        }

        db.close();
    }
}
