// A small stand-in for the PRDownloader library, written for this project (not the library's code).
package com.downloader;

/** UNKNOWN is returned for an id with no download in this process. */
public enum Status {
    /**
     * Lacks QUEUED, which PRDownloader's Status has.
     */
    RUNNING, PAUSED, COMPLETED, CANCELLED, FAILED, UNKNOWN
}
