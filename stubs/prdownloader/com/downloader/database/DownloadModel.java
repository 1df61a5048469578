// A small stand-in for the PRDownloader library, written for this project (not the library's code).
package com.downloader.database;

/** An unfinished download as recorded by AppDbHelper. */
public class DownloadModel {
    /**
     * Holds only id, url and fileName; PRDownloader's DownloadModel also holds dirPath, byte
     * counts and setters.
     */
    private final int id;
    private final String url;
    private final String fileName;

    DownloadModel(int id, String url, String fileName) {
        this.id = id;
        this.url = url;
        this.fileName = fileName;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }
}
