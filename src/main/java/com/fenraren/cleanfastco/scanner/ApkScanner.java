/*
 * Lists the APK files and empty folders under the primary external storage and, when there is one,
 * the SD card root. Each instance walks the trees only once, on the first request. Both getters
 * call the same lazy scan, so whichever runs first fills both lists, and later calls return those
 * same lists.
 */
package com.fenraren.cleanfastco.scanner;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.fenraren.cleanfastco.util.FileSizeFormatter;

import java.io.File;
import java.util.ArrayList;

/**
 * Walks the phone's storage (and the SD card's) for APK files and empty folders. The apps'
 * own space, the Android folder at a root, is left out.
 */
public class ApkScanner {
    private static final String TAG = "ApkScanner";
    private Context context;
    private ArrayList<File> apkFiles;
    private ArrayList<File> emptyFolders;

    public ApkScanner(Context context) {
        this.context = context;
    }

    public ArrayList<File> getResult() {
        scan();
        return apkFiles;
    }

    public ArrayList<File> getEmptyFolder() {
        scan();
        return emptyFolders;
    }

    private void scan() {
        if (apkFiles != null) return;
        apkFiles = new ArrayList<>();
        emptyFolders = new ArrayList<>();
        ArrayList<File> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory());
        File sdCard = FileSizeFormatter.getSDCardRoot(context);
        if (sdCard != null) roots.add(sdCard);
        for (File root : roots) {
            File[] children = root.listFiles();
            if (children == null) continue;
            for (File child : children) {
                // Only an Android folder directly under a root is skipped. Folders with that name
                // deeper down are walked like any other.
                if (!(child.isDirectory() && child.getName().equals("Android"))) walk(child);
            }
        }
        Log.d(TAG, "apk files: " + apkFiles.size() + ", empty folders: " + emptyFolders.size());
    }

    private void walk(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) return;
            // Only a folder with no entries at all counts, so a folder holding just empty folders
            // is not listed itself. An unreadable folder, whose listing is null, is neither listed
            // nor entered.
            if (children.length == 0) emptyFolders.add(file);
            for (File child : children) walk(child);
        } else if (file.getName().toLowerCase().endsWith(".apk")) {
            apkFiles.add(file);
        }
    }
}
