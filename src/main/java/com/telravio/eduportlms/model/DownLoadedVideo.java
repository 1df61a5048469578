/*
 * Plain holder for a downloaded video's id, file name and path, filled by the three-argument
 * constructor or by setters.
 */
package com.telravio.eduportlms.model;

public class DownLoadedVideo {
    private String vdo_id;
    private String vdo_file_name;
    private String vdo_path;

    /**
     * Leaves all three fields null until the setters are called.
     */
    public DownLoadedVideo(){

    }

    public DownLoadedVideo(String vdo_id, String vdo_file_name, String vdo_path){
        this.vdo_id = vdo_id;
        this.vdo_file_name = vdo_file_name;
        this.vdo_path = vdo_path;
    }

    public String getVdo_id() {
        return vdo_id;
    }

    public void setVdo_id(String vdo_id) {
        this.vdo_id = vdo_id;
    }

    public String getVdo_file_name() {
        return vdo_file_name;
    }

    public void setVdo_file_name(String vdo_file_name) {
        this.vdo_file_name = vdo_file_name;
    }

    public String getVdo_path() {
        return vdo_path;
    }

    public void setVdo_path(String vdo_path) {
        this.vdo_path = vdo_path;
    }
}
