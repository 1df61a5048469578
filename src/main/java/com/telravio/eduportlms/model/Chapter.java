/*
 * Plain data holder for one chapter: id, title, child count, subscription and schedule info,
 * progress and a free-assistance flag. It is filled through the five-argument constructor or
 * through setters, and it does no validation or conversion of its own.
 */
package com.telravio.eduportlms.model;

public class Chapter {
    private String id;
    private String title;
    private int child_count;
    private boolean subscriptionRequired;
    /**
     * Kept as a raw String; nothing in this class parses it.
     */
    private String scheduled;
    private int progress;
    private boolean freeAssistance;

    /**
     * Leaves every field at its Java default (null strings, 0, false), so callers must fill it
     * with setters.
     */
    public Chapter(){

    }
    /**
     * Sets only the first five fields; progress stays 0 and freeAssistance stays false until their
     * setters are called.
     */
    public Chapter(String id, String title, int child_count, boolean subscriptionRequired, String scheduled){
        this.id = id;
        this.title = title;
        this.child_count = child_count;
        this.subscriptionRequired = subscriptionRequired;
        this.scheduled = scheduled;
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

    public int getChild_count() {
        return child_count;
    }

    public void setChild_count(int child_count) {
        this.child_count = child_count;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isSubscriptionRequired() {
        return subscriptionRequired;
    }

    public void setSubscriptionRequired(boolean subscriptionRequired) {
        this.subscriptionRequired = subscriptionRequired;
    }

    public String getScheduled() {
        return scheduled;
    }

    public void setScheduled(String scheduled) {
        this.scheduled = scheduled;
    }

    public boolean isFreeAssistance() {
        return freeAssistance;
    }

    public void setFreeAssistance(boolean freeAssistance) {
        this.freeAssistance = freeAssistance;
    }
}
