// A small stand-in for the PRDownloader library, written for this project (not the library's code).
package com.downloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads started in this process, by id. The id comes from url, dirPath and fileName, so the
 * same file always gets the same id, also after an app restart.
 */
public final class PRDownloader {
    private static final Map<Integer, DownloadRequest> REQUESTS = new HashMap<>();

    /**
     * The library needs PRDownloader.initialize(Context) before downloads. This stub keeps no
     * context and has no such step.
     */
    public static DownloadRequest.Builder download(String url, String dirPath, String fileName) {
        return new DownloadRequest.Builder(new DownloadRequest(url, dirPath, fileName));
    }

    public static Status getStatus(int id) {
        DownloadRequest request = get(id);
        return request == null ? Status.UNKNOWN : request.getStatus();
    }

    public static void pause(int id) {
        DownloadRequest request = get(id);
        if (request != null) request.pause();
    }

    /** Continues a download paused in this process from the end of its partial file. */
    public static void resume(int id) {
        DownloadRequest request = get(id);
        if (request != null) request.resume();
    }

    /** Cancels every running or paused download, dropping its partial file and record. */
    public static void cancelAll() {
        List<DownloadRequest> all;
        synchronized (REQUESTS) {
            all = new ArrayList<>(REQUESTS.values());
        }
        for (DownloadRequest request : all) request.cancel();
    }

    private static DownloadRequest get(int id) {
        synchronized (REQUESTS) {
            return REQUESTS.get(id);
        }
    }

    /** Registers the request under its id; returns the one it replaces, or null. */
    static DownloadRequest put(DownloadRequest request) {
        synchronized (REQUESTS) {
            return REQUESTS.put(request.id, request);
        }
    }
}
