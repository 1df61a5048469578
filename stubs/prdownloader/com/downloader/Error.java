// A small stand-in for the PRDownloader library, written for this project (not the library's code).
package com.downloader;

/** Carries the HTTP status line for a server error, or the exception message for any other failure. */
public class Error {
    private final String serverErrorMessage;

    Error(String serverErrorMessage) {
        this.serverErrorMessage = serverErrorMessage;
    }

    /**
     * Unlike the library's Error, this one has no isServerError or isConnectionError. Only the
     * message tells the kind of failure.
     */
    public String getServerErrorMessage() {
        return serverErrorMessage;
    }
}
