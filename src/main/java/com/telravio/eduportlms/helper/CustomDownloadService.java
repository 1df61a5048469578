/*
 * Runs a foreground service that downloads queued videos one at a time with PRDownloader, reading
 * the queue from the downloader library's own database through AppDbHelper. onCreate loads the
 * queue and posts the notification, which starts the first download; each finish, error or cancel
 * callback rereads the queue and either starts its head or stops the service. Status codes 2, 4, 5
 * and 6 go to the app's download table at start, completion, cancel and error, and the download id
 * and a progress line are broadcast. The notification's Pause button comes back through
 * onStartCommand and toggles the current download.
 */
package com.telravio.eduportlms.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.Status;
import com.downloader.database.AppDbHelper;
import com.downloader.database.DownloadModel;
import com.telravio.eduportlms.MainActivity;
import com.telravio.eduportlms.model.Lesson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CustomDownloadService extends Service {
    private static final int NOTIFICATION_ID = 1;
    private Notification notification;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private DownloadModel downloadModel;
    String dirPath = "";
    int progres = 0;
    private DatabaseHelper databaseHelper;
    private AppDbHelper appDbHelper;
    /**
     * Id returned by PRDownloader for the download in progress; the pause toggle and every
     * broadcast use it, so it is replaced each time downloadVideo starts a new item.
     */
    private  int downloadId;

    /**
     * Snapshot of the downloader database rows, rebuilt wholesale by updateQue; only its first
     * entry is ever started.
     */
    private List<DownloadModel> downloadModelList = new ArrayList<>();
    /**
     * Cached size of downloadModelList, kept in step by updateQue; downloadVideo and the callbacks
     * stop the service when it is 0.
     */
    private int queSize = 0;
    /**
     * Byte count at the last published progress update, used to throttle notifications; reset to 0
     * on every start or resume.
     */
    private  long notified_progress = 0;

    public CustomDownloadService() {
    }

    @Override
    public void onCreate() {
        // dirPath and the queue must be ready before showForegroundNotification, because that
        // method ends by calling downloadVideo, which reads both.
        dirPath = getRootDirPath(this);
        databaseHelper = new DatabaseHelper(this);
        appDbHelper = new AppDbHelper(this);
        updateQue();
        showForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is possible when the system restarts the service, so only a non-null
        // "pause" action is acted on.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("pause")) {
                // The single Pause action doubles as resume: it resumes when the downloader
                // reports PAUSED and pauses in any other state.
                if (PRDownloader.getStatus(downloadId) == Status.PAUSED) {
                    PRDownloader.resume(downloadId);
                } else {
                    PRDownloader.pause(downloadId);
                }

            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Removes the foreground notification when the service ends.
        stopForeground(true);
    }

    private void showForegroundNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; the channel id "id" must match the
        // one given to the builder below, and low importance with no sound, lights or vibration
        // keeps frequent progress updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "id";
            CharSequence name = "an";
            String description = "no sound";
            int importance;
            importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);
            mChannel.setSound(null, null);
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        notificationBuilder = new NotificationCompat.Builder(this, "id");

        Intent pauseIntent = new Intent(this, CustomDownloadService.class);
        pauseIntent.setAction("pause");
        // Tapping Pause sends an intent with action "pause" back to this service, where
        // onStartCommand handles it.
        PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, pauseIntent, 0);
        NotificationCompat.Action action = new NotificationCompat.Action(android.R.drawable.ic_media_pause, "Pause", pausePendingIntent);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification = notificationBuilder
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Download")
                .setContentText("Downloading Video")
                .setDefaults(0)
                .setAutoCancel(true)
                .addAction(action)
                .setContentIntent(pendingIntent).build();

        // Every later update also uses foreground id 2, so each one replaces this same
        // notification instead of adding another.
        startForeground(2, notification);

        downloadVideo();
    }

    private void updateNotification(int progress, String message) {
        // The bar's maximum of 100 matches the percentage scale returned by getProgress.
        notificationBuilder.setProgress(100, progress, false);
        notification = notificationBuilder.setContentText(message).build();
        notification = notificationBuilder.build();
        startForeground(2, notification);
    }

    private void downloadVideo() {
        // With an empty queue there is nothing to run, so the service stops at once.
        if (queSize > 0) {
            DownloadModel downloadModel = downloadModelList.get(0);
            String url = downloadModel.getUrl();
            String fileName = downloadModel.getFileName();
            // The app's row is found by storing the downloader model id in its download_id column;
            // when no row matches, downloadDetail is null and the download still runs, but status
            // writes and id broadcasts are skipped.
            Lesson downloadDetail = databaseHelper.getDownloadByDownloadId(String.valueOf(downloadModel.getId()));
            downloadId = PRDownloader.download(url, dirPath, fileName)
                    .build()
                    .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                        @Override
                        public void onStartOrResume() {
                            if (downloadDetail != null) {
                                // Status 2 marks the row as downloading; this runs on the first
                                // start and again on every resume.
                                databaseHelper.updateDownloadStatus(downloadDetail.getVideo_file(), 2);
                                sendToActivity(downloadId);
                            }

                            notification = notificationBuilder.setContentTitle("Downloading").build();
                            updateNotification(0, "");
                            startForeground(2, notification);
                            // Resetting the throttle makes the first progress callback after a
                            // start or resume publish once more than a megabyte has arrived.
                            notified_progress = 0;
                        }
                    })
                    .setOnPauseListener(new OnPauseListener() {
                        @Override
                        public void onPause() {
                            // Only the title changes; the progress bar keeps its last value in the
                            // builder.
                            notification = notificationBuilder.setContentTitle("Paused").build();
                            startForeground(2, notification);
                        }
                    })
                    .setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel() {
                            if (downloadDetail != null) {
                                databaseHelper.updateDownloadStatus(downloadDetail.getVideo_file(), 5);
                            }
                            notification = notificationBuilder.setContentTitle("Canceled").build();
                            startForeground(2, notification);

                            // downloadVideo stops the service itself when the reread queue is empty.
                            updateQue();
                            downloadVideo();
                        }
                    })
                    .setOnProgressListener(new OnProgressListener() {
                        @Override
                        public void onProgress(Progress progress) {
                            // Example: with notified_progress 0 and 1,500,000 bytes received, the
                            // gap exceeds 1,000,000, so the notification and broadcast update and
                            // notified_progress becomes 1,500,000; the next update needs more than
                            // 2,500,000 bytes or the final byte.
                            long currentProgress = progress.currentBytes;
                            long maxProgress = progress.totalBytes;

                            // Throttle updates to roughly every megabyte, plus the final one
                            if (currentProgress - notified_progress > 1000000 || currentProgress == progress.totalBytes) {
                                notified_progress = currentProgress;
                                updateNotification(getProgress(currentProgress, maxProgress), getProgressDisplayLine(currentProgress, maxProgress));
                                sendToActivityWithProgress(downloadId, getProgressDisplayLine(currentProgress, maxProgress));
                            }


                        }
                    })
                    .start(new OnDownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            if (downloadDetail != null) {
                                // Status 4 marks the row as completed.
                                databaseHelper.updateDownloadStatus(downloadDetail.getVideo_file(), 4);
                                sendToActivity(downloadId);
                            }

                            // The queue is reread from the downloader database after each finish,
                            // error or cancel, so the next item is whatever is first there now, not
                            // the next list entry.
                            updateQue();
                            if (queSize == 0) {
                                stopForeground(true);
                                stopSelf();
                            } else {
                                downloadVideo();
                            }
                        }

                        @Override
                        public void onError(com.downloader.Error error) {
                            if (downloadDetail != null) {
                                // Status 6 marks the row as failed; the queue still moves on to
                                // the next item.
                                databaseHelper.updateDownloadStatus(downloadDetail.getVideo_file(), 6);
                                sendToActivity(downloadId);
                            }

                            updateQue();
                            if (queSize == 0) {
                                stopForeground(true);
                                stopSelf();
                            } else {
                                downloadVideo();
                            }
                        }
                    });
        } else {
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Uses the first external app-specific files directory when external storage is mounted,
     * otherwise the internal files directory.
     */
    public String getRootDirPath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = ContextCompat.getExternalFilesDirs(this, null)[0];
            return file.getAbsolutePath();
        } else {
            return getFilesDir().getAbsolutePath();
        }
    }

    /**
     * Example: 1,572,864 of 10,485,760 bytes gives "1.50MB/10.00MB".
     */
    public String getProgressDisplayLine(long currentBytes, long totalBytes) {
        return getBytesToMBString(currentBytes) + "/" + getBytesToMBString(totalBytes);
    }

    private String getBytesToMBString(long bytes) {
        // Locale.ENGLISH forces a dot as the decimal separator whatever the device locale; a
        // megabyte here is 1024 × 1024 bytes.
        return String.format(Locale.ENGLISH, "%.2fMB", bytes / (1024.00 * 1024.00));
    }

    /**
     * Replaces the in-memory queue with every model the downloader database currently holds and
     * refreshes queSize to match.
     */
    private void updateQue() {
        downloadModelList.clear();
        downloadModelList.addAll(appDbHelper.getAllModels());
        queSize = downloadModelList.size();
    }

    /**
     * Broadcast carrying only the download id under "download_id", sent when a row's status
     * changes.
     */
    private void sendToActivity(int downloadId) {
        Intent intent = new Intent();
        intent.setAction("com.cynbus.eduport.integer");
        intent.putExtra("download_id", downloadId);
        sendBroadcast(intent);
    }

    /**
     * Broadcast carrying the download id and the formatted "x.xxMB/y.yyMB" line under "progress".
     */
    private void sendToActivityWithProgress(int downloadId, String progress) {
        Intent intent = new Intent();
        intent.setAction("com.cynbus.eduport.progress");
        intent.putExtra("download_id", downloadId);
        intent.putExtra("progress", progress);
        sendBroadcast(intent);
    }

    /**
     * Returns -1 when the total is unknown (below 1), 0 before any bytes arrive, and 100 once
     * downloaded reaches the total; otherwise it truncates, so 2,999,999 of 12,000,000 gives 24
     * rather than 25.
     */
    public int getProgress(long downloadedBytes, long totalBytes) {
        if (totalBytes < 1) return -1;
        if (downloadedBytes < 1) return 0;
        if (downloadedBytes >= totalBytes) return 100;
        return (int) (((double) downloadedBytes / (double) totalBytes) * 100);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
