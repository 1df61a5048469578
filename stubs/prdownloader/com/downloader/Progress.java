// A small stand-in for the PRDownloader library, written for this project (not the library's code).
package com.downloader;

/** totalBytes is -1 while the server has not given a length. */
public class Progress {
    public final long currentBytes;
    public final long totalBytes;

    Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
