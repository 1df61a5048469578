/*
 * Holds one lesson's data in two groups. The first is the twelve values the long constructor
 * takes: ids, titles, URLs, the duration text, type, order, and the quiz flag and id. The second
 * is the download and viewing fields (download text and id, status, video file, chapter id and
 * title, duration, progress), which only setters fill. Nothing in the class checks or derives one
 * field from another, and each accessor reads or writes a single field.
 */
package com.telravio.eduportlms.model;

/**
 * Data holder for one lesson of a chapter, as listed by the server, and for the download rows and
 * the last-watched lesson that are filled through the setters.
 */
public class Lesson {
    private String id;
    private String title;
    private String video_url;
    private String download_url;
    private String thumbnail;
    private String attachment;
    /**
     * The duration text as the server sends it ("HH:MM:SS"); duration below is in seconds.
     */
    private String st_duration;
    /**
     * 1 for a video, 2 for an attachment.
     */
    private int type;
    private int order;
    private boolean is_quiz;
    private String quiz_id;
    private String old_id;
    private String download_string;
    private int download_id;
    private int status;
    private String video_file;
    private String chapter_id;
    private String chapter_title;
    private int duration;
    private int progress;

    /**
     * Leaves every field null, 0 or false, for a lesson built through setters alone.
     */
    public Lesson(){

    }

    /**
     * Sets only the first twelve fields; the download and viewing fields keep their null or 0
     * defaults until their setters run.
     */
    public Lesson(String id, String title, String video_url, String download_url, String thumbnail, String attachment, String st_duration, int type, int order, boolean is_quiz, String quiz_id, String old_id){
        this.id = id;
        this.title = title;
        this.video_url = video_url;
        this.download_url = download_url;
        this.thumbnail = thumbnail;
        this.attachment = attachment;
        // Kept as given; this class never parses it into the numeric duration field.
        this.st_duration = st_duration;
        this.type = type;
        this.order = order;
        // is_quiz and quiz_id are stored side by side, but nothing here requires one to agree with
        // the other.
        this.is_quiz = is_quiz;
        this.quiz_id = quiz_id;
        this.old_id = old_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVideo_url() {
        return video_url;
    }

    public String getDownload_url() {
        return download_url;
    }

    public String getAttachment() {
        return attachment;
    }

    public String getStDuration() {
        return st_duration;
    }

    public int getType() {
        return type;
    }

    public boolean isIs_quiz() {
        return is_quiz;
    }

    public String getQuizId() {
        return quiz_id;
    }

    public String getDownload_string() {
        return download_string;
    }

    public void setDownload_string(String download_string) {
        this.download_string = download_string;
    }

    public int getDownload_id() {
        return download_id;
    }

    /**
     * Stored as an int, separate from download_string; the class keeps no link between them.
     */
    public void setDownload_id(int download_id) {
        this.download_id = download_id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getVideo_file() {
        return video_file;
    }

    public void setVideo_file(String video_file) {
        this.video_file = video_file;
    }

    public String getChapter_id() {
        return chapter_id;
    }

    public void setChapter_id(String chapter_id) {
        this.chapter_id = chapter_id;
    }

    public String getChapter_title() {
        return chapter_title;
    }

    public void setChapter_title(String chapter_title) {
        this.chapter_title = chapter_title;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Holds whatever the caller sets; no range is enforced here.
     */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
