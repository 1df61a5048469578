// A small stand-in for the PRDownloader library, written for this project (not the library's code).
package com.downloader;

public interface OnPauseListener {
    void onPause();
}
