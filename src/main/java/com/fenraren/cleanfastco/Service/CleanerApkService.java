/*
 * Scans storage for APK files and empty folders, and deletes the APK files and folders named in
 * the start intent, each job on its own AsyncTask. scanApk runs ApkScanner in the background. It
 * reports each APK as it goes and returns one AppInfo per APK, plus the empty folders. cleanApk
 * deletes the paths that onStartCommand read from the "clean_app_apk" and "clean_empty_folder"
 * extras, so a start command must come before it. Listeners get their started, progress and
 * completed callbacks on the main thread, and the scanning and cleaning flags stay true until the
 * completed callback.
 */
package com.fenraren.cleanfastco.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.fenraren.cleanfastco.Object.AppInfo;
import com.fenraren.cleanfastco.scanner.ApkScanner;
import com.fenraren.cleanfastco.util.FileSizeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CleanerApkService extends Service {

    /**
     * Set true by scanApk and cleanApk, and cleared in each task's onPostExecute.
     */
    private boolean scanning = false;
    private boolean cleaning = false;
    /**
     * Running byte total for the current scan, reset at the start of each scan.
     */
    private long scannedSize = 0;
    private String currentPath = "";
    private ScanActionListener scanListener;
    private CleanActionListener cleanListener;
    private ApkServiceBinder binder = new ApkServiceBinder();
    /**
     * Each AppInfo keeps a file path in its package-name field; the clean task turns it back into
     * a File.
     */
    private ArrayList<AppInfo> apkApps;
    private ArrayList<AppInfo> emptyFolders;

    public void cleanApk() {
        cleaning = true;
        new CleanApkTask().execute();
    }

    public boolean isCleaning() {
        return cleaning;
    }

    public boolean isScanning() {
        return scanning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the service is not recreated with a null intent after being
        // killed, so these extras come from a real start.
        apkApps = (ArrayList<AppInfo>) intent.getSerializableExtra("clean_app_apk");
        emptyFolders = (ArrayList<AppInfo>) intent.getSerializableExtra("clean_empty_folder");

        return START_NOT_STICKY;
    }

    public void scanApk() {
        scanning = true;
        new ScanApkTask().execute();
    }

    public void setOnCleanActionListener(CleanActionListener listener) {
        this.cleanListener = listener;
    }

    public void setOnScanActionListener(ScanActionListener listener) {
        this.scanListener = listener;
    }

    public interface ScanActionListener {
        public void onScanApkStarted(Context context);

        /**
         * All values are strings; filesize is the size of the file just scanned, not the running
         * total.
         */
        public void onScanApkProgressUpdated(Context context, String finishedCount, String totalCount, String filesize, String path);

        public void onScanApkCompleted(Context context, List<AppInfo> apkResults, ArrayList<AppInfo> emptyFolderResult);
    }

    public interface CleanActionListener {
        public void onCleanApkStarted(Context context);

        public void onCleanApkProgressUpdated(Context context, String deletedFilePath, String deletedCount, String appKind);

        /**
         * hasProtectedFiles is true when fewer items were deleted than were requested.
         */
        public void onCleanApkCompleted(Context context, boolean hasProtectedFiles);
    }

    public class ApkServiceBinder extends Binder {
        public CleanerApkService getService() {
            return CleanerApkService.this;
        }
    }

    private class ScanApkTask extends AsyncTask<Void, String, List<AppInfo>> {
        private int scannedCount = 0;
        private ArrayList<AppInfo> emptyFolderApps = new ArrayList<>();

        @Override
        protected List<AppInfo> doInBackground(Void... arg0) {
            scannedSize = 0;
            List<AppInfo> scannedApps = new ArrayList<AppInfo>();
            ArrayList<AppInfo> result;
            try {
                ApkScanner apkScanner = new ApkScanner(getApplicationContext());
                ArrayList<File> apkList = apkScanner.getResult();
                ArrayList<File> emptyFolders = apkScanner.getEmptyFolder();
                // The first update reports 0 of the total with size 0, before any file is read.
                publishProgress("0", apkList.size() + "", scannedSize + "", currentPath);
                // Empty folders are wrapped as path-only AppInfo objects and sent with the
                // completed callback.
                for(File f : emptyFolders){
                    emptyFolderApps.add(new AppInfo(f.getAbsolutePath()));
                }
                for (File f : apkList) {
                    scannedSize += f.length();
                    // The total counts APKs only, as scannedCount does, so the last file reaches it.
                    publishProgress(++scannedCount + "", apkList.size() + "", f.length() + "", f.getAbsolutePath());

                    String appName = FileSizeFormatter.getApkAppName(getApplicationContext(), f.getAbsolutePath());
                    // Kind 3 matches the "3" kind the clean task reports for APKs.
                    AppInfo app = new AppInfo(f.getAbsolutePath(), f.length(), appName, 3);
                    app.setAdvice("Optional");
                    scannedApps.add(app);
                }
                result = new ArrayList<>(scannedApps);
            } catch (NullPointerException e) {
                result = new ArrayList<>(scannedApps);
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<AppInfo> result) {
            if (scanListener != null) {
                scanListener.onScanApkCompleted(CleanerApkService.this, result, emptyFolderApps);
            }
            scanning = false;
        }

        @Override
        protected void onPreExecute() {
            if (scanListener != null) {
                scanListener.onScanApkStarted(CleanerApkService.this);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (scanListener != null) {
                scanListener.onScanApkProgressUpdated(CleanerApkService.this, values[0], values[1], values[2], values[3]);
            }
        }

    }

    private class CleanApkTask extends AsyncTask<Void, String, Boolean> {

        /**
         * Counts only successful deletions, across both the APK and folder loops.
         */
        int deletedCount = 0;

        @Override
        protected Boolean doInBackground(Void... arg0) {

            // delete optional apk files
            for (AppInfo apk : apkApps) {
                File file = new File(apk.getPackageName());
                // Progress is published only when a deletion succeeds, with kind "3" for APKs and
                // "2" for folders.
                if (FileSizeFormatter.deleteFile(file, getApplicationContext()))
                    publishProgress(apk.getPackageName(), (++deletedCount) + "", "3");
            }

            // delete empty folder
            if(emptyFolders != null){
                for(AppInfo folder : emptyFolders){
                    File file = new File(folder.getPackageName());
                    if (FileSizeFormatter.deleteFile(file, getApplicationContext()))
                        publishProgress(folder.getPackageName(), (++deletedCount) + "", "2");
                }
            }
            // True when some file or folder could not be deleted.
            return deletedCount < apkApps.size() + (emptyFolders != null ? emptyFolders.size() : 0);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (cleanListener != null) {
                cleanListener.onCleanApkCompleted(CleanerApkService.this, result);
            }
            cleaning = false;
        }

        @Override
        protected void onPreExecute() {
            if (cleanListener != null) {
                cleanListener.onCleanApkStarted(CleanerApkService.this);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (cleanListener != null) {
                cleanListener.onCleanApkProgressUpdated(CleanerApkService.this, values[0], values[1], values[2]);
            }
        }

    }

}
