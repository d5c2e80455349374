/*
 * Finds files whose content is equal and deletes the copies chosen, in AsyncTasks started by a
 * bound client. collectFiles groups every non-empty, non-hidden file under external storage and
 * the SD card root by length. ScanTask digests only the files that share a length and keeps each
 * digest group of two or more as a DuplicateGroup, with its oldest copy unmarked. DeleteTask
 * deletes the paths passed in the start intent's clean_app_duplicates list, each carried in the
 * AppInfo package-name field, so the service must be started with that list before startDelete.
 * The scanning and cleaning flags are dropped after the completion callbacks.
 */
package com.fenraren.cleanfastco.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.fenraren.cleanfastco.Object.AppInfo;
import com.fenraren.cleanfastco.Object.DuplicateGroup;
import com.fenraren.cleanfastco.util.FileSizeFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds the files on storage whose content is equal and deletes the copies chosen, in background
 * tasks, reporting to the listeners registered on this bound service.
 */
public class DuplicateFileService extends Service {
    private static final String TAG = "DuplicateFileService";
    /** The scan kind of a duplicate row; the scan screens use 0 to 5. */
    private static final int KIND_DUPLICATE = 6;

    private boolean scanning = false;
    private boolean cleaning = false;
    private OnScanActionListener scanListener;
    private OnCleanActionListener cleanListener;
    private LocalBinder binder = new LocalBinder();
    /**
     * Set by onStartCommand and read by DeleteTask; each AppInfo holds a file's absolute path
     * where a package name would go.
     */
    private ArrayList<AppInfo> duplicates;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The copies to delete come from the start intent; startDelete runs after this start.
        if (intent != null) {
            // Replaced on every start, and null when the extra is missing.
            duplicates = (ArrayList<AppInfo>) intent.getSerializableExtra("clean_app_duplicates");
        }
        return START_NOT_STICKY;
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean isCleaning() {
        return cleaning;
    }

    public void setOnScanActionListener(OnScanActionListener listener) {
        this.scanListener = listener;
    }

    public void setOnCleanActionListener(OnCleanActionListener listener) {
        this.cleanListener = listener;
    }

    public void startScan() {
        scanning = true;
        new ScanTask().execute();
    }

    public void startDelete() {
        cleaning = true;
        new DeleteTask().execute();
    }

    public interface OnScanActionListener {
        void onScanDuplicateStarted(Context context);

        void onScanDuplicateProgressUpdated(Context context, String path);

        void onScanDuplicateCompleted(Context context, ArrayList<DuplicateGroup> results);
    }

    public interface OnCleanActionListener {
        void onCleanDuplicateStarted(Context context);

        void onCleanDuplicateProgressUpdated(Context context, String path, String count);

        void onCleanDuplicateCompleted(Context context, boolean isSuccess);
    }

    public class LocalBinder extends Binder {
        public DuplicateFileService getService() {
            return DuplicateFileService.this;
        }
    }

    /** Adds every non-empty, non-hidden file under dir to the list of its size. */
    private static void collectFiles(File dir, Map<Long, ArrayList<File>> bySize) {
        File[] files = dir.listFiles();
        // listFiles gives null for an unreadable folder or a non-directory, which is then skipped.
        if (files == null) return;
        for (File f : files) {
            // Names starting with a dot are skipped for folders too, so nothing inside a hidden
            // folder is scanned.
            if (f.getName().startsWith(".")) continue;
            if (f.isDirectory()) {
                collectFiles(f, bySize);
            } else if (f.length() > 0) {
                // The key is the file length boxed as a Long; files of equal length share one
                // list.
                ArrayList<File> same = bySize.get(f.length());
                if (same == null) {
                    same = new ArrayList<>();
                    bySize.put(f.length(), same);
                }
                same.add(f);
            }
        }
    }

    private static String digest(File file) throws IOException, NoSuchAlgorithmException {
        // MD5 is used only as the equality key; files are read in 64 KB chunks, so large files
        // need little memory.
        MessageDigest md = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[64 * 1024];
            int n;
            // read returns -1 at end of file, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // Signum 1 keeps the hex non-negative; leading zero digits are dropped, but equal digests
        // still give equal strings.
        return new BigInteger(1, md.digest()).toString(16);
    }

    private class ScanTask extends AsyncTask<Void, String, ArrayList<DuplicateGroup>> {

        @Override
        protected ArrayList<DuplicateGroup> doInBackground(Void... arg0) {
            Map<Long, ArrayList<File>> bySize = new HashMap<>();
            collectFiles(Environment.getExternalStorageDirectory(), bySize);
            File sdCard = FileSizeFormatter.getSDCardRoot(getApplicationContext());
            // Both roots feed one map, so a copy on the SD card and one on internal storage can
            // match.
            if (sdCard != null) {
                collectFiles(sdCard, bySize);
            }

            ArrayList<DuplicateGroup> groups = new ArrayList<>();
            for (ArrayList<File> sameSize : bySize.values()) {
                // Only files of equal size can be equal; their content is compared by digest.
                if (sameSize.size() < 2) continue;
                // Insertion order keeps digest groups in the order their first file was read.
                Map<String, ArrayList<File>> byContent = new LinkedHashMap<>();
                for (File f : sameSize) {
                    // Progress is sent only for files that are hashed, so files with a length of
                    // their own never show up.
                    publishProgress(f.getAbsolutePath());
                    try {
                        String key = digest(f);
                        if (!byContent.containsKey(key)) byContent.put(key, new ArrayList<File>());
                        byContent.get(key).add(f);
                    } catch (IOException | NoSuchAlgorithmException e) {
                        // An unreadable file is only left out of the comparison; the scan goes on.
                        Log.d(TAG, "can't read " + f + ": " + e);
                    }
                }
                for (ArrayList<File> copies : byContent.values()) {
                    // A digest group of one means a file shared only its length with others.
                    if (copies.size() < 2) continue;
                    // The oldest copy comes first: it is the one kept unless the user checks it.
                    Collections.sort(copies, (a, b) -> a.lastModified() != b.lastModified()
                            ? Long.compare(a.lastModified(), b.lastModified()) : a.compareTo(b));
                    ArrayList<AppInfo> appInfos = new ArrayList<>();
                    for (File f : copies) {
                        // Kind 6 marks the row as a duplicate, with the path, length and file name
                        // filling the row.
                        appInfos.add(new AppInfo(f.getAbsolutePath(), f.length(), f.getName(), KIND_DUPLICATE));
                    }
                    appInfos.get(0).setClean(false);
                    groups.add(new DuplicateGroup(appInfos));
                }
            }
            // Groups that free the most space come first.
            Collections.sort(groups, (a, b) -> Long.compare(
                    b.getAppScans().get(0).getCleanSize() * (b.getAppScans().size() - 1),
                    a.getAppScans().get(0).getCleanSize() * (a.getAppScans().size() - 1)));
            // Space freed is size × (copies − 1): three 4 MB copies free 8 MB and come before two
            // 6 MB copies, which free 6 MB.
            return groups;
        }

        @Override
        protected void onPreExecute() {
            if (scanListener != null) {
                scanListener.onScanDuplicateStarted(DuplicateFileService.this);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (scanListener != null) {
                scanListener.onScanDuplicateProgressUpdated(DuplicateFileService.this, values[0]);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<DuplicateGroup> result) {
            if (scanListener != null) {
                scanListener.onScanDuplicateCompleted(DuplicateFileService.this, result);
            }
            // Still true while onScanDuplicateCompleted runs; it is cleared after the callback
            // returns.
            scanning = false;
        }
    }

    private class DeleteTask extends AsyncTask<Void, String, Boolean> {
        /**
         * Counts only successful deletes, starting at 0 in each task.
         */
        int deletedCount = 0;

        @Override
        protected Boolean doInBackground(Void... arg0) {
            for (AppInfo item : duplicates) {
                // A failed delete publishes nothing, so progress counts skip it.
                if (FileSizeFormatter.deleteFile(new File(item.getPackageName()), getApplicationContext())) {
                    publishProgress(item.getPackageName(), (++deletedCount) + "");
                }
            }
            // True only when every listed path was deleted; an empty list also gives true.
            return deletedCount == duplicates.size();
        }

        @Override
        protected void onPreExecute() {
            if (cleanListener != null) {
                cleanListener.onCleanDuplicateStarted(DuplicateFileService.this);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (cleanListener != null) {
                cleanListener.onCleanDuplicateProgressUpdated(DuplicateFileService.this, values[0], values[1]);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (cleanListener != null) {
                cleanListener.onCleanDuplicateCompleted(DuplicateFileService.this, result);
            }
            cleaning = false;
        }
    }
}
