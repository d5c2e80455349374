/*
 * Runs the junk scan in two steps through two bound services. When the activity is created it
 * binds CleanerCacheService; each progress callback adds that app's size to a running total and
 * moves the bar through the first half. When the cache scan completes, it binds CleanerApkService,
 * whose callbacks do the same for the second half. When the APK scan completes, it sums each
 * result list and wraps the cache, empty folder and APK rows in AppScanGroups. It then hands them
 * to ChooseScanningJunkActivity and finishes. Both bindings go through the application context,
 * and onDestroy clears the listeners before unbinding.
 */
package com.fenraren.cleanfastco.Activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenraren.cleanfastco.Base.BaseToolbarActivity;
import com.fenraren.cleanfastco.Object.AppInfo;
import com.fenraren.cleanfastco.Object.AppScanGroup;
import com.fenraren.cleanfastco.R;
import com.fenraren.cleanfastco.Service.CleanerApkService;
import com.fenraren.cleanfastco.Service.CleanerCacheService;
import com.fenraren.cleanfastco.util.FileSizeFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans the junk: first the apps' caches, then APK files and empty folders, showing the size
 * found and the progress (each scan fills half the bar), then hands the three groups to the
 * choose screen.
 */
public class ScanningJunkActivity extends BaseToolbarActivity implements CleanerCacheService.CacheScanListener, CleanerApkService.ScanActionListener {
    private static final String TAG = "ScanningJunkActivity";
    private CleanerCacheService cacheService;
    private CleanerApkService apkService;
    /**
     * These flags hold bindService's result, so onDestroy unbinds only the connections that were
     * actually made.
     */
    private boolean cacheBound = false, apkBound = false;
    private ProgressBar progressBar;
    private TextView sizeText, unitText, percentText, pathText;
    /**
     * foundSize is the live total on screen, fed by the progress sizes of both scans. cacheSize is
     * the cache group's total, summed from the completed cache list.
     */
    private long foundSize = 0, cacheSize = 0;
    /**
     * This list is held from the end of the cache scan until the APK scan ends, then sent as the
     * cache group.
     */
    private ArrayList<AppInfo> cacheApps = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_scanning_junk;
    }

    @Override
    public String getToolbarText() {
        return getString(R.string.junk_title_scanning);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDraw();
        // The service is bound on the application, so onDestroy must unbind through that same
        // context.
        cacheBound = getApplication().bindService(new Intent(this, CleanerCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    public void initDraw() {
        progressBar = (ProgressBar) findViewById(R.id.progress_scanning);
        sizeText = (TextView) findViewById(R.id.txt_size_found);
        unitText = (TextView) findViewById(R.id.txt_unit_found);
        percentText = (TextView) findViewById(R.id.txt_percent_scanning);
        pathText = (TextView) findViewById(R.id.txt_scanning_path);
        // The image spins about its own center, one turn every 900 ms, without stopping.
        RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(900);
        anim.setRepeatCount(Animation.INFINITE);
        findViewById(R.id.img_scanning).startAnimation(anim);
        showProgress(0, "");
    }

    /** Shares of the bar: the cache scan fills 0 to 50, the APK scan 50 to 100. */
    static int scanPercent(boolean apkPhase, int finished, int total) {
        // Integer math rounds down, and finished is capped at total so one half never passes 50. A
        // total of 0 counts as a finished half. For example, 3 of 12 in the APK phase gives share
        // 50*3/12 = 12, so 62%.
        int share = total == 0 ? 50 : 50 * Math.min(finished, total) / total;
        return apkPhase ? 50 + share : share;
    }

    /**
     * This also redraws the found size from foundSize, with the number and its unit in separate
     * views.
     */
    private void showProgress(int percent, String current) {
        progressBar.setProgress(percent);
        percentText.setText(percent + "%");
        pathText.setText(current);
        sizeText.setText(FileSizeFormatter.roundFileSize(foundSize));
        unitText.setText(FileSizeFormatter.computeFileSizeUnit(foundSize));
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The listener is set before the scan starts so no callback is missed. A scan that is
            // already running is joined rather than restarted.
            cacheService = ((CleanerCacheService.CacheBinder) service).getService();
            cacheService.setOnActionScanListener(ScanningJunkActivity.this);
            if (!cacheService.isScanning()) cacheService.scanCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private ServiceConnection apkConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This works the same way as the cache connection: the listener is set first and a
            // running APK scan is joined, not restarted.
            apkService = ((CleanerApkService.ApkServiceBinder) service).getService();
            apkService.setOnScanActionListener(ScanningJunkActivity.this);
            if (!apkService.isScanning()) apkService.scanApk();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            apkService = null;
        }
    };

    @Override
    public void onScanCacheStarted(Context context) {
        Log.d(TAG, "cache scan started");
    }

    @Override
    public void onScanCacheProgressUpdated(Context context, String finishedCount, String totalCount, String size, String appName) {
        // Sizes and counts arrive as decimal strings; a non-numeric value throws
        // NumberFormatException.
        foundSize += Long.parseLong(size);
        showProgress(scanPercent(false, Integer.parseInt(finishedCount), Integer.parseInt(totalCount)), appName);
    }

    @Override
    public void onScanCacheCompleted(Context context, List<AppInfo> apps) {
        // The list is copied into a new ArrayList, but the AppInfo rows inside it are shared with
        // the service's list.
        cacheApps = new ArrayList<>(apps);
        // The group size is the sum of each row's clean size. It is kept apart from foundSize,
        // which is only shown while scanning.
        for (AppInfo app : apps) cacheSize += app.getCleanSize();
        // The APK service is bound only now, so the two scans run one after the other and the
        // bar's second half follows the first.
        apkBound = getApplication().bindService(new Intent(this, CleanerApkService.class), apkConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onScanApkStarted(Context context) {
        Log.d(TAG, "apk scan started");
    }

    @Override
    public void onScanApkProgressUpdated(Context context, String finishedCount, String totalCount, String filesize, String path) {
        foundSize += Long.parseLong(filesize);
        showProgress(scanPercent(true, Integer.parseInt(finishedCount), Integer.parseInt(totalCount)), path);
    }

    @Override
    public void onScanApkCompleted(Context context, List<AppInfo> apkResults, ArrayList<AppInfo> emptyFolderResult) {
        // The bar is forced to 100% whatever the last progress callback reported.
        showProgress(100, "");
        long apkSize = 0;
        for (AppInfo apk : apkResults) apkSize += apk.getCleanSize();
        long folderSize = 0;
        for (AppInfo folder : emptyFolderResult) folderSize += folder.getCleanSize();
        Intent intent = new Intent(this, ChooseScanningJunkActivity.class);
        // Kinds 0, 2 and 3 mark cache, empty folders and APK files, and every group starts fully
        // checked.
        intent.putExtra("clean_app_cache", new AppScanGroup(cacheSize, true, cacheApps, 0));
        intent.putExtra("clean_empty_folder", new AppScanGroup(folderSize, true, emptyFolderResult, 2));
        // The APK results are copied into an ArrayList because AppScanGroup takes that type.
        intent.putExtra("clean_app_apk", new AppScanGroup(apkSize, true, new ArrayList<>(apkResults), 3));
        startActivity(intent);
        // Finishing takes this scan screen off the back stack once the results have been handed
        // on.
        finish();
    }

    @Override
    protected void onDestroy() {
        if (cacheBound) {
            // The listener is cleared before unbinding so a service that is still scanning stops
            // calling into a destroyed activity.
            if (cacheService != null) cacheService.setOnActionScanListener(null);
            getApplication().unbindService(cacheConnection);
        }
        if (apkBound) {
            if (apkService != null) apkService.setOnScanActionListener(null);
            getApplication().unbindService(apkConnection);
        }
        super.onDestroy();
    }
}
