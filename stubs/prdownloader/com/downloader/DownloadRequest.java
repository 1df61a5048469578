// A small stand-in for the PRDownloader library, written for this project (not the library's code).
package com.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.downloader.database.AppDbHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into dirPath/fileName on a worker thread. Bytes go to "fileName.part", renamed to
 * fileName once complete, so an existing fileName is always whole. Listeners run on the main thread.
 */
public class DownloadRequest {

    /**
     * This stub's builder takes nothing before build(); PRDownloader's request builder also sets a
     * tag, a priority, headers and timeouts.
     */
    public static class Builder {
        private final DownloadRequest request;

        Builder(DownloadRequest request) {
            this.request = request;
        }

        public DownloadRequest build() {
            return request;
        }
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    final int id;
    private final String url, dirPath, fileName;
    private final File part, target;
    private OnStartOrResumeListener startListener;
    private OnPauseListener pauseListener;
    private OnCancelListener cancelListener;
    private OnProgressListener progressListener;
    private OnDownloadListener downloadListener;

    // Guarded by this. A worker whose generation is stale (resumed anew, or taken over by a newer
    // request for the same id) ends without calling listeners.
    private Status status = Status.UNKNOWN;
    private int generation;
    private boolean active;
    private Thread worker;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
        target = new File(dirPath, fileName);
        part = new File(dirPath, fileName + ".part");
        id = (url + '\n' + target.getAbsolutePath()).hashCode() & 0x7fffffff;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        startListener = listener;
        return this;
    }

    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        pauseListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        cancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
        return this;
    }

    /** Returns the id. An earlier request for the same id is taken over; its partial file is continued. */
    public int start(OnDownloadListener listener) {
        downloadListener = listener;
        DownloadRequest old = PRDownloader.put(this);
        Thread previous = null;
        if (old != null && old != this) {
            synchronized (old) {
                old.generation++;
                old.active = false;
                previous = old.worker;
            }
        }
        synchronized (this) {
            if (status == Status.UNKNOWN) launch(previous);
        }
        return id;
    }

    synchronized Status getStatus() {
        return status;
    }

    synchronized void pause() {
        if (status == Status.RUNNING) status = Status.PAUSED;
    }

    synchronized void resume() {
        if (status == Status.PAUSED) launch(worker);
    }

    void cancel() {
        synchronized (this) {
            if (status != Status.RUNNING && status != Status.PAUSED) return;
            status = Status.CANCELLED;
            if (active) return; // the worker sees the status and cleans up itself
        }
        cleanUp(() -> { if (cancelListener != null) cancelListener.onCancel(); });
    }

    /** Called holding the lock; the new worker first waits for the previous one. */
    private void launch(Thread previous) {
        int gen = ++generation;
        status = Status.RUNNING;
        active = true;
        // Each run gets its own new thread here, unlike PRDownloader, which runs requests on a
        // shared thread pool.
        worker = new Thread(() -> run(gen, previous), "PRDownloader-" + id);
        worker.start();
    }

    private synchronized boolean isCurrent(int gen) {
        return gen == generation && status == Status.RUNNING;
    }

    private void run(int gen, Thread previous) {
        try {
            if (previous != null) previous.join();
        } catch (InterruptedException ignored) {
        }
        boolean done = false;
        String error = null;
        HttpURLConnection conn = null;
        try {
            new File(dirPath).mkdirs();
            AppDbHelper.insert(dirPath, id, url, fileName);
            post(() -> { if (startListener != null) startListener.onStartOrResume(); });
            long have = part.length();
            conn = connect(have);
            int code = conn.getResponseCode();
            if (code == 416 && have > 0) {
                done = true; // nothing left after the offset asked for
            } else if (code >= 400) {
                error = "HTTP " + code + " " + conn.getResponseMessage();
            } else {
                if (code != 206) have = 0; // whole file sent again
                long length = conn.getContentLengthLong();
                long total = length < 0 ? -1 : have + length, current = have, lastPost = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part, have > 0)) {
                    byte[] buffer = new byte[16384];
                    while (isCurrent(gen)) {
                        int n = in.read(buffer);
                        if (n == -1) {
                            if (total >= 0 && current < total) throw new IOException("Connection closed early");
                            done = true;
                            postProgress(current, current);
                            break;
                        }
                        out.write(buffer, 0, n);
                        current += n;
                        if (SystemClock.uptimeMillis() - lastPost >= 300) {
                            lastPost = SystemClock.uptimeMillis();
                            postProgress(current, total);
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            error = e.toString();
        } finally {
            if (conn != null) conn.disconnect();
        }
        finish(gen, done, error);
    }

    private void finish(int gen, boolean done, String error) {
        Status end;
        synchronized (this) {
            if (gen != generation) return;
            active = false;
            if (status == Status.RUNNING) {
                if (done) {
                    target.delete();
                    if (!part.renameTo(target)) error = "Cannot write " + target;
                }
                status = done && error == null ? Status.COMPLETED : Status.FAILED;
            }
            end = status;
        }
        Error failure = new Error(error);
        if (end == Status.PAUSED) post(() -> { if (pauseListener != null) pauseListener.onPause(); });
        else if (end == Status.CANCELLED) cleanUp(() -> { if (cancelListener != null) cancelListener.onCancel(); });
        else cleanUp(() -> {
            if (downloadListener == null) return;
            if (end == Status.COMPLETED) downloadListener.onDownloadComplete();
            else downloadListener.onError(failure);
        });
    }

    /** Drops the partial file and the unfinished record, then posts the callback. */
    private void cleanUp(Runnable callback) {
        part.delete();
        AppDbHelper.remove(dirPath, id);
        post(callback);
    }

    private HttpURLConnection connect(long from) throws IOException {
        URL at = new URL(url);
        for (int hops = 0; ; hops++) {
            HttpURLConnection c = (HttpURLConnection) at.openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(20000);
            c.setInstanceFollowRedirects(false); // followed here, also between http and https
            c.setRequestProperty("Accept-Encoding", "identity");
            if (from > 0) c.setRequestProperty("Range", "bytes=" + from + "-");
            String location = c.getHeaderField("Location");
            int code = c.getResponseCode();
            if (code < 300 || code > 399 || location == null || hops == 5) return c;
            c.disconnect();
            at = new URL(at, location);
        }
    }

    private void postProgress(long current, long total) {
        Progress progress = new Progress(current, total);
        post(() -> { if (progressListener != null) progressListener.onProgress(progress); });
    }

    private static void post(Runnable runnable) {
        MAIN.post(runnable);
    }
}
