package com.telravio.eduportlms.model;

/**
 * One exam: from and to are "yyyy-MM-dd HH:mm:ss" texts, duration is in minutes, and status is 0
 * before from, 1 between from and to, 2 after to.
 */
public class Exam {
    private String id;
    private String title;
    private String from;
    private String to;
    /**
     * This is given separately from the from–to span; the tests pair 60 with a one-hour window.
     */
    private int duration;
    private int status;

    /**
     * Everything is stored as given; status is not derived from the times here.
     */
    public Exam(String id, String title, String from, String to, int duration, int status){
        this.id = id;
        this.title = title;
        this.from = from;
        this.to = to;
        this.duration = duration;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public int getDuration() {
        return duration;
    }

    public int getStatus() {
        return status;
    }
}
