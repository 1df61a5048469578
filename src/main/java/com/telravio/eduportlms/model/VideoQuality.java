package com.telravio.eduportlms.model;

import java.io.Serializable;

/**
 * One selectable video track: its index in the player's track group and its height in pixels.
 * Serializable because the list is handed to the quality sheet in a Bundle.
 */
public class VideoQuality implements Serializable {
    /**
     * Valid only for the track group the list was built from.
     */
    private int position;
    private int height;

    /**
     * Height in pixels is what the quality sheet lists.
     */
    public VideoQuality(int position, int height){
        this.position = position;
        this.height = height;
    }

    public int getPosition() {
        return position;
    }

    public int getHeight() {
        return height;
    }
}
