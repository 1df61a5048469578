// A small stand-in for the PRDownloader library, written for this project (not the library's code).
package com.downloader.database;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Unfinished (running or paused) downloads are kept in a hidden ".prdownloader" file in their
 * download folder, one "id TAB url TAB fileName" line each, since no Context reaches the
 * downloader. getAllModels reads the app's external files folders, then its internal one.
 */
public class AppDbHelper {
    /**
     * PRDownloader itself keeps these rows in an SQLite database, not in a text file in each
     * download folder.
     */
    private static final String INDEX = ".prdownloader";
    private final Context context;

    public AppDbHelper(Context context) {
        this.context = context;
    }

    public List<DownloadModel> getAllModels() {
        Set<File> dirs = new LinkedHashSet<>();
        for (File dir : context.getExternalFilesDirs(null)) if (dir != null) dirs.add(dir);
        dirs.add(context.getFilesDir());
        List<DownloadModel> models = new ArrayList<>();
        for (File dir : dirs) {
            for (String[] row : read(dir.getPath())) models.add(new DownloadModel(Integer.parseInt(row[0]), row[1], row[2]));
        }
        return models;
    }

    /** Used by PRDownloader when a download starts; write failures are ignored. */
    public static synchronized void insert(String dirPath, int id, String url, String fileName) {
        // The library's insert is an instance method taking a DownloadModel, not a folder and
        // fields.
        List<String[]> rows = read(dirPath);
        for (String[] row : rows) if (row[0].equals(String.valueOf(id))) return;
        rows.add(new String[]{String.valueOf(id), url, fileName});
        write(new File(dirPath, INDEX), rows);
    }

    /** Used by PRDownloader when a download completes, fails or is cancelled. */
    public static synchronized void remove(String dirPath, int id) {
        List<String[]> rows = read(dirPath);
        if (rows.removeIf(row -> row[0].equals(String.valueOf(id)))) write(new File(dirPath, INDEX), rows);
    }

    private static synchronized List<String[]> read(String dirPath) {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(dirPath, INDEX)))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] row = line.split("\t", 3);
                if (row.length == 3 && row[0].matches("\\d+")) rows.add(row);
            }
        } catch (IOException ignored) { // no file yet
        }
        return rows;
    }

    private static void write(File file, List<String[]> rows) {
        if (rows.isEmpty()) {
            file.delete();
            return;
        }
        try (Writer writer = new FileWriter(file)) {
            for (String[] row : rows) writer.write(row[0] + "\t" + row[1] + "\t" + row[2] + "\n");
        } catch (IOException ignored) {
        }
    }
}
