/*
 * Scans and clears the apps' external cache folders in AsyncTasks that a bound client starts. A
 * client gets the service through CacheBinder, sets the listeners, and calls scanCache or
 * cleanCache. scanCache sizes every installed package's cache folder and ends with the list of
 * packages whose cache is not empty. cleanCache empties the folders of the packages named by the
 * last start intent, or of every installed package when clean_all_app was set, so the service must
 * be started with those extras first. The scanning and cleaning flags are raised by the entry
 * points and cleared in onPostExecute, after the completion callback.
 */
package com.fenraren.cleanfastco.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.fenraren.cleanfastco.Object.AppInfo;
import com.fenraren.cleanfastco.util.FileSizeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Scans and deletes the apps' caches on external storage (Android/data/&lt;package&gt;/cache) in
 * background tasks, reporting to the listeners registered on this bound service.
 */
public class CleanerCacheService extends Service {
    private static final String TAG = "CleanerCacheService";

    /**
     * Stays true while onScanCacheCompleted runs, because it is cleared only after that callback
     * returns.
     */
    private boolean scanning = false;
    private boolean cleaning = false;
    private CacheScanListener scanListener;
    private CacheCleanListener cleanListener;
    private CacheBinder binder = new CacheBinder();
    /**
     * Null until a start intent carries clean_app_cache; while it is null and cleanAllApp is
     * false, cleanCache deletes nothing and reports success.
     */
    private ArrayList<AppInfo> cacheApps;
    private boolean cleanAllApp;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The caches to delete come from the start intent.
        if (intent != null) {
            // Each start overwrites both fields: a missing extra gives a null list, and
            // cleanAllApp falls back to false.
            cacheApps = (ArrayList<AppInfo>) intent.getSerializableExtra("clean_app_cache");
            cleanAllApp = intent.getBooleanExtra("clean_all_app", false);
        }
        // START_NOT_STICKY: after the process is killed, the service is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    public void scanCache() {
        // The flag is raised before the task is queued, so isScanning is true as soon as this
        // returns.
        scanning = true;
        new ScanCacheTask().execute();
    }

    public void cleanCache() {
        cleaning = true;
        new CleanCacheTask().execute();
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean isCleaning() {
        return cleaning;
    }

    public void setOnActionScanListener(CacheScanListener listener) {
        this.scanListener = listener;
    }

    public void setOnActionCleanListener(CacheCleanListener listener) {
        this.cleanListener = listener;
    }

    /** The cache folder of a package on external storage. */
    private static File getCacheDir(String packageName) {
        // For package a.b the path is <external storage root>/Android/data/a.b/cache, whether or
        // not that folder exists.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/cache");
    }

    private static long folderSize(File file) {
        // A path that is not a directory, missing ones included, reports File.length, which is 0
        // for a missing file, so an absent cache counts as empty.
        if (!file.isDirectory()) return file.length();
        long size = 0;
        File[] children = file.listFiles();
        // Sums recursively, e.g. a 3 KB file plus a subfolder holding a 5 KB file gives 8 KB; an
        // unreadable folder, where listFiles gives null, adds 0.
        if (children != null) for (File child : children) size += folderSize(child);
        return size;
    }

    /** Deletes what a folder holds, keeping the folder; true when all of it went. */
    private boolean deleteContent(File folder) {
        boolean deleted = true;
        File[] children = folder.listFiles();
        // An unreadable folder or a non-directory counts as already empty.
        if (children == null) return true;
        for (File child : children) {
            // A subfolder is emptied before it is deleted; the non-short-circuit &= still tries
            // every child after a failure.
            if (child.isDirectory()) deleted &= deleteContent(child);
            deleted &= FileSizeFormatter.deleteFile(child, getApplicationContext());
        }
        return deleted;
    }

    public interface CacheScanListener {
        void onScanCacheStarted(Context context);

        /**
         * All four values arrive as strings: the 1-based package index, the number of installed
         * packages, the cache size in bytes, and the app label.
         */
        void onScanCacheProgressUpdated(Context context, String finishedCount, String totalCount, String size, String appName);

        void onScanCacheCompleted(Context context, List<AppInfo> cacheApps);
    }

    public interface CacheCleanListener {
        void onCleanCacheStarted(Context context);

        void onCleanCacheProgressUpdated(Context context, String packageName, String count);

        void onCleanCacheCompleted(Context context, boolean cleanedAll);
    }

    public class CacheBinder extends Binder {
        public CleanerCacheService getService() {
            return CleanerCacheService.this;
        }
    }

    private class ScanCacheTask extends AsyncTask<Void, String, List<AppInfo>> {

        @Override
        protected void onPreExecute() {
            if (scanListener != null) scanListener.onScanCacheStarted(CleanerCacheService.this);
        }

        @Override
        protected List<AppInfo> doInBackground(Void... params) {
            PackageManager pm = getPackageManager();
            // Flags 0 lists every installed package, so each is reported as progress, empty caches
            // included.
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            List<AppInfo> result = new ArrayList<>();
            int count = 0;
            for (ApplicationInfo info : packages) {
                long size = folderSize(getCacheDir(info.packageName));
                String appName = info.loadLabel(pm).toString();
                // With 120 packages and a 2048-byte cache in the third one, this sends "3", "120",
                // "2048" and that app's label.
                publishProgress(++count + "", packages.size() + "", size + "", appName);
                // Only packages with a non-empty cache are returned, so the completion list can be
                // shorter than the progress count.
                if (size > 0) result.add(new AppInfo(info.packageName, size, appName, 0));
            }
            Log.d(TAG, "caches found: " + result.size());
            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (scanListener != null)
                scanListener.onScanCacheProgressUpdated(CleanerCacheService.this, values[0], values[1], values[2], values[3]);
        }

        @Override
        protected void onPostExecute(List<AppInfo> result) {
            if (scanListener != null) scanListener.onScanCacheCompleted(CleanerCacheService.this, result);
            scanning = false;
        }
    }

    private class CleanCacheTask extends AsyncTask<Void, String, Boolean> {
        /**
         * Counts only non-empty caches that were cleaned, starting at 0 in each new task.
         */
        int cleanedCount = 0;

        @Override
        protected void onPreExecute() {
            if (cleanListener != null) cleanListener.onCleanCacheStarted(CleanerCacheService.this);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            List<String> packages = new ArrayList<>();
            if (cleanAllApp) {
                // Every app was chosen: clean every app's cache, also what appeared since the scan.
                for (ApplicationInfo info : getPackageManager().getInstalledApplications(0))
                    packages.add(info.packageName);
            } else if (cacheApps != null) {
                for (AppInfo app : cacheApps) packages.add(app.getPackageName());
            }
            boolean cleanedAll = true;
            for (String packageName : packages) {
                File cacheDir = getCacheDir(packageName);
                // An empty or missing cache is skipped without publishing progress, so counts run
                // over non-empty caches only.
                if (folderSize(cacheDir) == 0) continue;
                cleanedAll &= deleteContent(cacheDir);
                publishProgress(packageName, ++cleanedCount + "");
            }
            // True when every deletion succeeded, and also when no package had a cache to clean.
            return cleanedAll;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (cleanListener != null)
                cleanListener.onCleanCacheProgressUpdated(CleanerCacheService.this, values[0], values[1]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (cleanListener != null) cleanListener.onCleanCacheCompleted(CleanerCacheService.this, result);
            cleaning = false;
        }
    }
}
