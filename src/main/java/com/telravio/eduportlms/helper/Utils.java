package com.telravio.eduportlms.helper;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Locale;

/**
 * Static forms of the download helpers that ChapterActivity and CustomDownloadService also hold.
 */
public class Utils {

    /**
     * The first external files directory while external storage is mounted, else the internal
     * files directory.
     */
    public static String getRootDirPath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Index 0 is the primary external storage. This directory is app-specific and is
            // removed on uninstall.
            File file = ContextCompat.getExternalFilesDirs(context.getApplicationContext(), null)[0];
            return file.getAbsolutePath();
        } else {
            return context.getApplicationContext().getFilesDir().getAbsolutePath();
        }
    }

    /**
     * Binary megabytes with two decimals: 1572864 of 3145728 bytes shows as "1.50MB/3.00MB".
     */
    public static String getProgressDisplayLine(long currentBytes, long totalBytes) {
        return getBytesToMBString(currentBytes) + "/" + getBytesToMBString(totalBytes);
    }

    private static String getBytesToMBString(long bytes) {
        // Dividing by a double avoids integer truncation. Locale.ENGLISH keeps "." as the decimal
        // mark on every device, so 1572864 bytes gives "1.50MB".
        return String.format(Locale.ENGLISH, "%.2fMB", bytes / (1024.00 * 1024.00));
    }
}
