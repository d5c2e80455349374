/*
 * Lists the running non-system apps other than this one, with the memory their processes hold, and
 * kills the background processes of the apps chosen. getRunningApps reads the running services,
 * sums the PSS of each distinct process per package, and labels each package. ScanMemoryTask runs
 * it off the main thread and replays each row as progress. CleanMemoryTask kills the packages
 * given by the last start intent, plus those running now when clean_all_app is set, and sums their
 * recorded sizes. Clients bind through CleanerBinder and set listeners; the scanning and cleaning
 * flags are cleared before the completion callbacks.
 */
package com.fenraren.cleanfastco.Service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Debug;
import android.os.IBinder;
import android.util.Log;

import com.fenraren.cleanfastco.Object.AppInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scans the running apps and the memory they hold, and kills the background processes of the apps
 * chosen on the boost screen, reporting progress to the listeners registered on this bound service.
 */
public class CleanerMemoryService extends Service {
    private static final String TAG = "CleanerMemoryService";

    /**
     * Cleared before onScanMemoryCompleted is called, so the listener already sees isScanning
     * false.
     */
    private boolean scanning = false;
    private boolean cleaning = false;
    private ScanListener scanListener;
    private CleanListener cleanListener;
    private CleanerBinder binder = new CleanerBinder();
    /**
     * The apps to kill and whether the user chose every app, from the start intent.
     */
    private ArrayList<AppInfo> appsToClean = new ArrayList<>();
    /**
     * Starts empty and false, so cleanAllProcess before any start kills nothing and reports 0.
     */
    private boolean cleanAllApp = false;

    /**
     * The running apps other than this one and the system's, one row per package (kind 4) holding
     * the memory of its processes in bytes, counted as MainFragment.calculateCurrentBoost counts it.
     */
    public static ArrayList<AppInfo> getRunningApps(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();
        Map<String, Long> sizes = new LinkedHashMap<>();
        Set<String> countedProcesses = new HashSet<>();
        // Integer.MAX_VALUE puts no practical limit on the number of services returned.
        for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            String packageName = serviceInfo.service.getPackageName();
            try {
                int flags = pm.getApplicationInfo(packageName, 0).flags;
                // Skips preinstalled system apps and updated system apps alike.
                if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
                    continue;
            } catch (PackageManager.NameNotFoundException e) {
                // As on the home screen, a package that can't be found still counts.
            }
            // This app is dropped only after the flags lookup, so it never appears even though it
            // runs services.
            if (packageName.equals(context.getPackageName())) continue;
            // A package seen before continues from its running total; a new one starts at 0.
            long size = sizes.containsKey(packageName) ? sizes.get(packageName) : 0;
            // A process holding several services is counted once.
            if (countedProcesses.add(packageName + ":" + serviceInfo.pid)) {
                Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[]{serviceInfo.pid});
                // Total PSS is in kilobytes, so 35000 kB becomes 35,840,000 bytes; the 1024L
                // multiplies in long and avoids int overflow.
                size += memoryInfo[0].getTotalPss() * 1024L;
            }
            // Stored even when nothing was added, and the LinkedHashMap keeps packages in
            // first-seen order.
            sizes.put(packageName, size);
        }

        ArrayList<AppInfo> apps = new ArrayList<>();
        for (Map.Entry<String, Long> entry : sizes.entrySet()) {
            // The package name is the fallback name when the label lookup fails.
            String appName = entry.getKey();
            try {
                appName = pm.getApplicationLabel(pm.getApplicationInfo(entry.getKey(), 0)).toString();
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "no label for " + entry.getKey());
            }
            apps.add(new AppInfo(entry.getKey(), entry.getValue(), appName, 4));
        }
        return apps;
    }

    public void scanRunProcess() {
        scanning = true;
        new ScanMemoryTask().execute();
    }

    public void cleanAllProcess() {
        cleaning = true;
        new CleanMemoryTask().execute();
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean isCleaning() {
        return cleaning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without clean_app_memory keeps the earlier selection instead of clearing it.
        if (intent != null && intent.hasExtra("clean_app_memory")) {
            appsToClean = (ArrayList<AppInfo>) intent.getSerializableExtra("clean_app_memory");
            cleanAllApp = intent.getBooleanExtra("clean_all_app", false);
        }
        return START_NOT_STICKY;
    }

    public void setOnActionScanListener(ScanListener listener) {
        this.scanListener = listener;
    }

    public void setOnActionCleanListener(CleanListener listener) {
        this.cleanListener = listener;
    }

    public interface ScanListener {
        public void onScanMemoryStarted(Context context);

        public void onScanMemoryUpdated(Context context, String appName, String packageName, String size, String prog);

        public void onScanMemoryCompleted(Context context, List<AppInfo> apps);
    }

    public interface CleanListener {
        public void onCleanMemoryStarted(Context context);

        public void onCleanMemoryUpdated(Context context, String packageName, String prog);

        public void onCleanMemoryCompleted(Context context, long sizeCleaned);
    }

    public class CleanerBinder extends Binder {
        public CleanerMemoryService getService() {
            return CleanerMemoryService.this;
        }
    }

    private class ScanMemoryTask extends AsyncTask<Void, String, List<AppInfo>> {

        @Override
        protected List<AppInfo> doInBackground(Void... params) {
            // Built on the background thread; the rows are then replayed only to drive progress.
            ArrayList<AppInfo> apps = getRunningApps(getApplicationContext());
            int scannedCount = 0;
            for (AppInfo app : apps) {
                // Sends label, package, size in bytes and the 1-based index; for the second of
                // five apps the index is "2".
                publishProgress(app.getAppName(), app.getPackageName(), app.getCleanSize() + "", ++scannedCount + "");
            }
            return apps;
        }

        @Override
        protected void onPreExecute() {
            if (scanListener != null) {
                scanListener.onScanMemoryStarted(CleanerMemoryService.this);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (scanListener != null) {
                scanListener.onScanMemoryUpdated(CleanerMemoryService.this, values[0], values[1], values[2], values[3]);
            }
        }

        @Override
        protected void onPostExecute(List<AppInfo> result) {
            scanning = false;
            if (scanListener != null) {
                scanListener.onScanMemoryCompleted(CleanerMemoryService.this, result);
            }
        }
    }

    private class CleanMemoryTask extends AsyncTask<Void, String, Long> {

        @Override
        protected Long doInBackground(Void... params) {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // A copy, so adding running apps below leaves appsToClean unchanged between runs.
            ArrayList<AppInfo> apps = new ArrayList<>(appsToClean);
            // With every app chosen, apps started since the scan are boosted too, so the count may
            // pass the number of rows the screen shows.
            if (cleanAllApp) {
                for (AppInfo app : getRunningApps(getApplicationContext())) {
                    // Duplicates are skipped by AppInfo.equals, so a row counts once only when
                    // that method matches it.
                    if (!apps.contains(app)) apps.add(app);
                }
            }
            long cleanedSize = 0;
            int cleanedCount = 0;
            for (AppInfo app : apps) {
                // killBackgroundProcesses returns nothing, so a kill is assumed and the scanned
                // size counted whether or not memory was freed.
                activityManager.killBackgroundProcesses(app.getPackageName());
                // The result is the sum of scanned sizes: rows of 40 MB, 25 MB and 10 MB report 75
                // MB.
                cleanedSize += app.getCleanSize();
                Log.d(TAG, "killed " + app.getPackageName());
                publishProgress(app.getPackageName(), ++cleanedCount + "");
            }
            return cleanedSize;
        }

        @Override
        protected void onPreExecute() {
            if (cleanListener != null) {
                cleanListener.onCleanMemoryStarted(CleanerMemoryService.this);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (cleanListener != null) {
                cleanListener.onCleanMemoryUpdated(CleanerMemoryService.this, values[0], values[1]);
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            // Cleared before onCleanMemoryCompleted, as in the scan task.
            cleaning = false;
            if (cleanListener != null) {
                cleanListener.onCleanMemoryCompleted(CleanerMemoryService.this, result);
            }
        }
    }
}
