package com.telravio.eduportlms.model;

/**
 * One subject of a course: img is its tile image, header_img the image of the material list, and
 * header the code (PHY, CHE, BIO, MAT or PYQ) that picks the subject screen's app bar.
 */
public class Subject {
    private String id;
    private String title;
    private String img;
    private String header_img;
    private String header;

    /**
     * Values are stored as given; header is not checked against the five codes.
     */
    public Subject(String id, String title, String img, String header_img, String header){
        this.id = id;
        this.title = title;
        this.img = img;
        this.header_img = header_img;
        this.header = header;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImg() {
        return img;
    }

    public String getHeaderImg() {
        return header_img;
    }

    public String getHeader() {
        return header;
    }
}
