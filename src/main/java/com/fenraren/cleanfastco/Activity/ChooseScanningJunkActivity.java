/*
 * Shows the junk found by an earlier scan in three expandable groups (app caches, empty folders
 * and leftover APK files), lets the user tick rows, and then cleans in two bound service phases.
 * The groups arrive as serialized intent extras and get icons in getIconToDisplay, which must run
 * before initDraw builds the adapter from them. Checkbox and click events arrive through EventBus
 * while the activity is started. Pressing clean, possibly after an interstitial, starts the cache
 * service. Its completion callback starts the APK service, and the APK completion callback opens
 * the done screen with the total size; an accessibility-based advanced cache clean is offered
 * separately on Android M and later.
 */
package com.fenraren.cleanfastco.Activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.fenraren.cleanfastco.Base.BaseChooseScanningActivity;
import com.fenraren.cleanfastco.Object.AdHolder;
import com.fenraren.cleanfastco.Object.AppInfo;
import com.fenraren.cleanfastco.Object.AppScanGroup;
import com.fenraren.cleanfastco.R;
import com.fenraren.cleanfastco.Service.AdvancedCacheService;
import com.fenraren.cleanfastco.Service.CleanerApkService;
import com.fenraren.cleanfastco.Service.CleanerCacheService;
import com.fenraren.cleanfastco.adapter.ScanAdapter;
import com.fenraren.cleanfastco.Constants.AppConstants;
import com.fenraren.cleanfastco.dialog.AccessibilityGuideDialog;
import com.fenraren.cleanfastco.dialog.AppInfoDialog;
import com.fenraren.cleanfastco.event.AppScanCheckboxEvent;
import com.fenraren.cleanfastco.event.AppScanClickEvent;
import com.fenraren.cleanfastco.event.AppScanKindCheckEvent;
import com.fenraren.cleanfastco.helper.CleanUtils;
import com.fenraren.cleanfastco.util.AccessibilityUtils;
import com.fenraren.cleanfastco.util.FileSizeFormatter;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The service connections register this instance as the cleaning listener once each service is
 * bound.
 */
public class ChooseScanningJunkActivity extends BaseChooseScanningActivity implements CleanerApkService.CleanActionListener, CleanerCacheService.CacheCleanListener {

    private ScanAdapter adapter;
    private RecyclerView recyclerView;
    private TextView percentText;
    /**
     * Number of child rows each group currently shows: the full list size while expanded, 0 while
     * collapsed. The event handlers subtract these from adapter positions, so they must follow the
     * expand state exactly.
     */
    private int cacheCount, emptyFolderCount, apkCount;
    private ProgressBar progressBar;
    private ArrayList<AppInfo> cacheApps = new ArrayList<>();
    private ArrayList<AppInfo> emptyFolderApps = new ArrayList<>();
    private ArrayList<AppInfo> apkApps = new ArrayList<>();
    /**
     * Placeholder groups with kinds 0, 2 and 3; getIconToDisplay replaces all three with the
     * groups passed in the intent.
     */
    private AppScanGroup cacheItem = new AppScanGroup(0, true, cacheApps, 0);
    private AppScanGroup emptyFolderItem = new AppScanGroup(0, true, emptyFolderApps, 2);
    private AppScanGroup apkItem = new AppScanGroup(0, true, apkApps, 3);
    private List<AppScanGroup> categories;
    /**
     * The raw empty-folder scan results. emptyFolderApps holds the rows built from them for
     * display, while this whole list is what gets sent for deletion and shown in the folder
     * dialog.
     */
    private ArrayList<AppInfo> emptyFolderScans = new ArrayList<>();
    private Button cleanButton;

    private CleanerCacheService cacheCleanerService;
    private CleanerApkService apkCleanerService;
    private AdvancedCacheService advancedCacheService;
    /**
     * progress is the done count reported by a service; percent is the bar value, with the cache
     * phase covering 0 to 72 and the APK phase 72 to 100.
     */
    private int progress = 0, percent = 0;

    private Handler handler = new Handler();
    /**
     * cleaning is set once startClean runs. cacheCleaned is set once the cache phase has completed
     * and the APK service was started. Together they decide which listener onBackPressed detaches
     * and which connections onDestroy unbinds.
     */
    private boolean cleaning = false;
    private boolean cacheCleaned = false, apkCleaned = false;
    // Set once onResume has bound advancedConnection; onDestroy then unbinds it.
    private boolean advancedBound = false;
    private ArrayList<AppInfo> selectedCacheApps;
    private ArrayList<AppInfo> selectedApkApps;
    /**
     * Cleared when there is nothing to clean or a clean has begun, so a loaded interstitial is
     * then skipped and the action proceeds at once.
     */
    private boolean showAd = true;
    private InterstitialAd interstitialAd;

    public void getIconToDisplay() {
        // All three groups are read by key, and the empty-folder group is dereferenced at once, so
        // the caller has to supply it.
        cacheItem = (AppScanGroup) getIntent().getSerializableExtra("clean_app_cache");
        apkItem = (AppScanGroup) getIntent().getSerializableExtra("clean_app_apk");
        emptyFolderItem = (AppScanGroup) getIntent().getSerializableExtra("clean_empty_folder");
        emptyFolderScans = emptyFolderItem.getAppScans();

        // Icon-bearing lists replace each group's rows; the event handlers later index cacheApps,
        // emptyFolderApps and apkApps directly.
        cacheApps = CleanUtils.setIconToApps(getApplicationContext(), cacheItem);
        emptyFolderApps = CleanUtils.setIconToEmptyFolder(getApplicationContext(), emptyFolderScans);
        apkApps = CleanUtils.setIconToApps(getApplicationContext(), apkItem);

        cacheItem.setAppScans(cacheApps);
        apkItem.setAppScans(apkApps);
        emptyFolderItem.setAppScans(emptyFolderApps);

        // The fixed order (cache, empty folders, APK) makes these the adapter parent indices 0, 1
        // and 2, which every notify call below relies on.
        categories = Arrays.asList(cacheItem, emptyFolderItem, apkItem);

        // Initial visible counts assume every child row is shown; the expand/collapse listener
        // adjusts them afterwards.
        cacheCount = cacheApps.size();
        emptyFolderCount = emptyFolderApps.size();
        apkCount = apkApps.size();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_choose_scanning_junk;
    }

    /**
     * Reads categories and the three groups, so getIconToDisplay has to have run first.
     */
    public void initDraw() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        adapter = new ScanAdapter(this, categories);
        adapter.setExpandCollapseListener(new ExpandableRecyclerAdapter.ExpandCollapseListener() {
            @Override
            public void onListItemExpanded(int position) {
                // position is the parent index, so 0, 1 and 2 map to cache, empty folders and APK;
                // expanding restores that group's full count.
                if (position == 0) cacheCount = cacheApps.size();
                else if (position == 1) emptyFolderCount = emptyFolderApps.size();
                else if (position == 2) apkCount = apkApps.size();
            }

            @Override
            public void onListItemCollapsed(int position) {
                // Collapsing hides the children, so the adapter positions of the later groups
                // shift up by this group's size; zeroing keeps the index math in the event
                // handlers right.
                if (position == 0) cacheCount = 0;
                else if (position == 1) emptyFolderCount = 0;
                else if (position == 2) apkCount = 0;

            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        CleanUtils.setCleanBtnBehaviorWhenScroll(recyclerView, this);
        cleanButton = (Button) findViewById(R.id.btnClean);
        cleanButton.setOnClickListener(cleanClickListener);

        progressBar = (ProgressBar) findViewById(R.id.progressBar_Cleaning);
        percentText = (TextView) findViewById(R.id.percent_cleaning);

        ((TextView) findViewById(R.id.sizeSuggestedScanning)).setText(FileSizeFormatter.roundFileSize(CleanUtils.computeSizeCleanSuggested(cacheItem, emptyFolderItem, apkItem)));
        ((TextView) findViewById(R.id.unitSuggestedScanning)).setText(FileSizeFormatter.computeFileSizeUnit(CleanUtils.computeSizeCleanSuggested(cacheItem, emptyFolderItem, apkItem)));
        CleanUtils.changeTextSizeChoosingTotal(this, cacheItem, emptyFolderItem, apkItem);

        // The advanced clean button appears only on Android M or later and only when the
        // accessibility helper can find the cache string in settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AccessibilityUtils.canFindStringCacheInSetting(getApplicationContext())) {
                findViewById(R.id.btn_powerful_junk_clean).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_powerful_junk_clean).setOnClickListener(powerCleanClickListener);
            }
        }

        /*
        Nothing to clean: go straight to the done screen
         */
        if (CleanUtils.computeSizeCleanSuggested(cacheItem, emptyFolderItem, apkItem) == 0) {
            // showAd is cleared before leaving so no interstitial shows for an empty result.
            showAd = false;
            Intent intent = new Intent(getApplicationContext(), DoneAdsActivity.class);
            intent.putExtra(DoneAdsActivity.EXTRA_NO_JUNK_FILES, true);
            startActivity(intent);
            finish();
        }

    }

    View.OnClickListener powerCleanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With accessibility already on, the interstitial may run first; otherwise
            // startAdvancedClean goes straight to its permission prompts.
            if (AccessibilityUtils.isAccessibilitySettingsOn(getApplicationContext()))
                advancedCleanWithAd();
            else
                startAdvancedClean();
        }
    };

    private void advancedCleanWithAd() {
        // The listener is installed before show, so closing the ad triggers the advanced clean.
        // When no ad is loaded or showAd is false, the clean starts immediately.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    startAdvancedClean();
                }
            });
            if (showAd)
                interstitialAd.show();
            else startAdvancedClean();
        } else startAdvancedClean();
    }


    View.OnClickListener cleanClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            cleanWithAd();
        }
    };

    private void cleanWithAd() {
        // Same pattern for the normal clean: startClean runs either when the ad closes or right
        // away. startClean clears showAd, so a later tap won't show the ad again.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    startClean();
                }
            });
            if (showAd)
                interstitialAd.show();
            else startClean();
        } else startClean();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any OK result has its returned URI saved as a string under KEY_TREE_URI in the private
        // prefs. requestCode is not checked, and a cancelled result leaves the stored value as it
        // was.
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (resultCode == RESULT_OK) {
            Uri treeUri = intent.getData();
            editor.putString(AppConstants.KEY_TREE_URI, treeUri.toString());
            editor.apply();
        }
    }

    @Subscribe
    public void onAppScanCheckboxEvent(AppScanCheckboxEvent event) {

        // Adapter positions count the parent rows too. Cache children start after one header,
        // empty-folder children after two headers plus the visible cache rows, and APK children
        // after three headers plus both earlier visible counts. For example, with 4 cache rows and
        // 1 empty-folder row expanded, APK position 9 gives 9 − 3 − 4 − 1 = 1.
        switch (event.getAppScanKind()) {
            case 0: {
                int index = event.getPosition() - 1;
                if (event.isCheck()) CleanUtils.checkItem(cacheApps, index, cacheItem);
                else
                    CleanUtils.unCheckItem(cacheApps, index, cacheItem, getApplicationContext());
                // Both the child row and its parent header are refreshed, the header because its
                // checked state or size follows the children.
                adapter.notifyChildItemChanged(0, index);
                adapter.notifyParentItemChanged(0);
                break;
            }

            case 2: {
                int index = event.getPosition() - 2 - cacheCount;
                if (event.isCheck()) CleanUtils.checkItem(emptyFolderApps, index, emptyFolderItem);
                else
                    CleanUtils.unCheckItem(emptyFolderApps, index, emptyFolderItem, getApplicationContext());
                adapter.notifyChildItemChanged(1, index);
                adapter.notifyParentItemChanged(1);
                break;
            }

            case 3: {
                int apkIndex = event.getPosition() - 3 - cacheCount - emptyFolderCount;
                if (event.isCheck()) CleanUtils.checkItem(apkApps, apkIndex, apkItem);
                else CleanUtils.unCheckItem(apkApps, apkIndex, apkItem, getApplicationContext());
                adapter.notifyChildItemChanged(2, apkIndex);
                adapter.notifyParentItemChanged(2);
                break;

            }
        }
        categories = Arrays.asList(cacheItem, emptyFolderItem, apkItem);
        // Recomputes the headline total after any single-row change.
        CleanUtils.changeTextSizeChoosingTotal(this, cacheItem, emptyFolderItem, apkItem);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppScanKindCheckboxEvent(AppScanKindCheckEvent event) {
        // Whole-group toggle: every row is checked or unchecked, then each child row is refreshed
        // by index before the header.
        switch (event.getAppScanKind()) {
            case 0: {
                if (event.isChecked()) CleanUtils.checkList(cacheApps, cacheItem);
                else CleanUtils.unCheckList(cacheApps, cacheItem);
                for (int i = 0; i < cacheItem.getAppScans().size(); i++)
                    adapter.notifyChildItemChanged(0, i);
                adapter.notifyParentItemChanged(0);
                break;
            }

            case 2: {
                if (event.isChecked()) {
                    CleanUtils.checkList(emptyFolderApps, emptyFolderItem);
                } else CleanUtils.unCheckList(emptyFolderApps, emptyFolderItem);
                for (int i = 0; i < emptyFolderItem.getAppScans().size(); i++)
                    adapter.notifyChildItemChanged(1, i);
                adapter.notifyParentItemChanged(1);
                break;
            }

            case 3: {
                if (event.isChecked()) CleanUtils.checkList(apkApps, apkItem);
                else CleanUtils.unCheckList(apkApps, apkItem);
                for (int i = 0; i < apkItem.getAppScans().size(); i++)
                    adapter.notifyChildItemChanged(2, i);
                adapter.notifyParentItemChanged(2);
                break;
            }
        }
        categories = Arrays.asList(cacheItem, emptyFolderItem, apkItem);
        CleanUtils.changeTextSizeChoosingTotal(this, cacheItem, emptyFolderItem, apkItem);
    }

    @Subscribe
    public void onAppScanClickEvent(AppScanClickEvent event) {
        switch (event.getAppScanKind()) {
            case 2: {
                // The empty-folder group only reacts to its first row, which opens a dialog
                // listing every scanned empty folder.
                if (event.getPosition() - 2 - cacheCount == 0) {
                    CleanUtils.showEmptyFoldersDialog(this, emptyFolderScans);
                }
                break;
            }
            case 3: {
                // APK rows keep the file path in the package-name field. It is used for File here
                // and for matching deleted paths in onCleanApkProgressUpdated. A missing file
                // makes lastModified return 0.
                int apkIndex = event.getPosition() - 3 - cacheCount - emptyFolderCount;
                AppInfo apkInfo = apkApps.get(apkIndex);
                apkInfo.setFileType(getString(R.string.file_type_apk));
                apkInfo.setLastModify(new File(apkInfo.getPackageName()).lastModified());
                new AppInfoDialog(this, apkInfo).show();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When no advanced clean is running, the advanced service is stopped with its done ad
        // suppressed; a running one is left to finish.
        if (!AdvancedCacheService.cleaning) {
            Log.d("ChooseJunkActivity", "back press, stop service");
            AdvancedCacheService.showDoneAd = false;
            stopService(new Intent(this, AdvancedCacheService.class));
        }

        // Detaches the listener of whichever phase is active: the cache phase until its completion
        // callback, the APK phase after that. A NullPointerException is caught because the service
        // field stays null until its connection reports in.
        if (cleaning) {
            try {
                if (!cacheCleaned) {
                    cacheCleanerService.setOnActionScanListener(null);
                    cacheCleanerService = null;
                } else if (!apkCleaned) {
                    apkCleanerService.setOnScanActionListener(null);
                    apkCleanerService = null;
                }
            } catch (NullPointerException exception) {
                exception.printStackTrace();
            }
        }
        super.onBackPressed();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // 2 is the request code passed to checkPermissionStorage in onCreate; the SD card path
            // is checked only when the first permission is granted.
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AccessibilityUtils.checkTheSDCardPath(this);
                }
            }
        }
    }

    public void startAdvancedClean() {
        // Copies only the package name and clean size of each ticked cache row. The list is built
        // before the version check, so below Android M it is filled and the method returns without
        // cleaning.
        selectedCacheApps = new ArrayList<>();
        for (int i = 0; i < cacheApps.size(); i++) {
            AppInfo appInfo = cacheApps.get(i);
            if (appInfo.isClean())
                selectedCacheApps.add(new AppInfo(appInfo.getPackageName(), appInfo.getCleanSize()));
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        else {
            // Overlay permission comes first: without it the user is sent to the overlay settings
            // screen and nothing else happens on this tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } else {
                // With accessibility on, the advanced service cleans if the settings cache string
                // can be found, otherwise the normal clean runs. advancedCacheService is set by
                // advancedConnection, which onResume binds.
                if (AccessibilityUtils.isAccessibilitySettingsOn(getApplicationContext())) {
                    if (AccessibilityUtils.canFindStringCacheInSetting(getApplicationContext())) {
                        showAd = false;
                        advancedCacheService.startAdvancedCleanCache(selectedCacheApps, this);
                    } else startClean();
                } else {
                    // Accessibility is off, so a bottom sheet explains why it is needed. Enabling
                    // opens the accessibility settings and shows a guide dialog over them.
                    View view = getLayoutInflater().inflate(R.layout.dialog_accessibility, null);
                    final Dialog dialog = new BottomSheetDialog(this);
                    dialog.setContentView(view);
                    TextView notNowButton = (TextView) dialog.findViewById(R.id.btn_not_now);
                    TextView btnEnable = (TextView) dialog.findViewById(R.id.btn_enable);
                    TextView description = (TextView) dialog.findViewById(R.id.tv_decription);
                    description.setText(getString(R.string.enable_accessibility_cache_contain));
                    btnEnable.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
                            new AccessibilityGuideDialog(ChooseScanningJunkActivity.this).show();
                        }
                    });
                    notNowButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // A large peek height lets the sheet open fully instead of partly.
                    BottomSheetBehavior behavior = BottomSheetBehavior.from((View) view.getParent());
                    behavior.setPeekHeight(2000);
                    dialog.show();
                }
            }
        }
    }

    public void startClean() {
        // Both flags are set before anything else, so later ad paths skip the ad and back and
        // destroy know a clean is in progress.
        showAd = false;
        cleaning = true;
        // Removal animation for the rows taken out as each app is cleaned.
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.getItemAnimator().setRemoveDuration(250);
        Intent intent = new Intent(getApplicationContext(), CleanerCacheService.class);
        selectedCacheApps = new ArrayList<>();
        // Ticked rows lose their icons before being put into the intent, so only the remaining
        // data travels as the extra.
        for (AppInfo appInfo : cacheApps) {
            if (appInfo.isClean()) {
                appInfo.setIcon(null);
                selectedCacheApps.add(appInfo);
            }
        }
        intent.putExtra("clean_app_cache", selectedCacheApps);
        // clean_all_app tells the service whether every cache row was selected.
        intent.putExtra("clean_all_app", selectedCacheApps.size() == cacheApps.size());
        // The service is started as well as bound, so it keeps running apart from the binding.
        // cacheConnection then registers this activity and starts cleanCache.
        getApplicationContext().startService(intent);
        getApplication().bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);

        /**
         * Start Animation
         */
        final Animation animHide = AnimationUtils.loadAnimation(getApplication(), R.anim.btn_clean_hide);
        final Animation animShow = AnimationUtils.loadAnimation(getApplication(), R.anim.btn_clean_show);
        animHide.setDuration(250);
        animShow.setDuration(250);
        // The progress frame replaces the clean-button frame only once the hide animation ends.
        animHide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                /**
                 * Show progress layout
                 */
                findViewById(R.id.frame_btn_clean).setVisibility(View.GONE);
                findViewById(R.id.frame_progressbar_cleaning).setVisibility(View.VISIBLE);
                findViewById(R.id.frame_progressbar_cleaning).startAnimation(animShow);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        findViewById(R.id.frame_btn_clean).startAnimation(animHide);
        /**
         * --------------------------------------
         * End animation
         */
    }

    @Override
    public void onCleanCacheProgressUpdated(Context context, String packageName, String count) {
        // count is the number of apps done so far, clamped to the selection size. The cache phase
        // fills 72% of the bar: with 5 selected and count "2", 2/5 × 100 × 0.72 = 28.8, truncated
        // to 28.
        progress = Integer.parseInt(count);
        if (progress > selectedCacheApps.size()) {
            progress = selectedCacheApps.size();
        }
        percent = (int) (((float) progress / selectedCacheApps.size()) * 100 * 0.72);
        // UI work is posted to the handler created with the activity; only the first row whose
        // package name matches is removed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                CleanUtils.setProgressCleaning(percent, progressBar, percentText);
                // remove done item
                for (int i = 0; i < cacheApps.size(); i++) {
                    if (cacheApps.get(i).getPackageName().equals(packageName)) {
                        cacheItem.getAppScans().remove(i);
                        categories = Arrays.asList(cacheItem, emptyFolderItem, apkItem);
                        adapter.notifyChildItemRemoved(0, i);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onCleanCacheCompleted(Context context, boolean cleanedAll) {
        /**
         * Remove in UI

         */
        handler.post(new Runnable() {
            @Override
            public void run() {
                // If every row was selected, the group is emptied front to back, notifying index 0
                // each time. Otherwise each selected package is found and removed by name.
                if (selectedCacheApps.size() == cacheApps.size()) {
                    while (cacheItem.getAppScans().size() != 0) {
                        cacheItem.getAppScans().remove(0);
                        adapter.notifyChildItemRemoved(0, 0);
                    }
                } else {
                    for (AppInfo appInfo : selectedCacheApps) {
                        for (int i = 0; i < cacheItem.getAppScans().size(); i++) {
                            if (appInfo.getPackageName().equals(cacheItem.getAppScans().get(i).getPackageName())) {
                                cacheItem.getAppScans().remove(i);
                                adapter.notifyChildItemRemoved(0, i);
                                break;
                            }
                        }
                    }
                }
                categories = Arrays.asList(cacheItem, emptyFolderItem, apkItem);
            }
        });

        /**
         * Start apk service
         */
        Intent intentApk = new Intent(getApplicationContext(), CleanerApkService.class);
        selectedApkApps = new ArrayList<>();
        for (AppInfo appInfo : apkApps) {
            if (appInfo.isClean()) {
                appInfo.setIcon(null);
                selectedApkApps.add(appInfo);
            }
        }


        // The first empty-folder row stands for the whole set: when it is ticked, every scanned
        // empty folder is sent along. get(0) requires the group to hold at least one row.
        if (emptyFolderApps.get(0).isClean()) {
            intentApk.putExtra("clean_empty_folder", emptyFolderScans);
        }

        intentApk.putExtra("clean_app_apk", selectedApkApps);
        getApplicationContext().startService(intentApk);
        getApplication().bindService(intentApk, apkConnection, Context.BIND_AUTO_CREATE);
        // Marks the cache phase done, so back now detaches the apk service instead, and destroy
        // unbinds it as well.
        cacheCleaned = true;
    }

    @Override
    public void onCleanCacheStarted(Context context) {
    }

    @Override
    public void onCleanApkStarted(Context context) {

    }

    @Override
    public void onCleanApkProgressUpdated(Context context, final String deletedFilePath, String deletedCount, final String appKind) {
        // The second phase fills the remaining 28%. Total work is the ticked APKs plus all
        // empty-folder scans: with 3 APKs and 1 folder, count "2" gives 2/4 × 100 × 0.28 + 72 =
        // 86.
        progress = Integer.parseInt(deletedCount);
        int extraSize = selectedApkApps.size() + emptyFolderScans.size();
        if (progress > extraSize) progress = extraSize;
        percent = (int) (((float) progress / extraSize) * 100 * 0.28) + 72;
        handler.post(new Runnable() {
            @Override
            public void run() {
                CleanUtils.setProgressCleaning(percent, progressBar, percentText);
                // remove done item

                if (appKind.equals(3 + ""))
                    for (int i = 0; i < apkItem.getAppScans().size(); i++) {
                        if (apkItem.getAppScans().get(i).getPackageName().equals(deletedFilePath)) {

                            apkItem.getAppScans().remove(i);
                            categories = Arrays.asList(cacheItem, emptyFolderItem, apkItem);
                            adapter.notifyChildItemRemoved(2, i);
                            break;
                        }
                    }
            }
        });
    }

    @Override
    public void onCleanApkCompleted(Context context, boolean hasProtectedFiles) {
        // The bar is forced to 100. If the empty-folder row was ticked, that single row is
        // removed.
        percent = 100;
        handler.post(new Runnable() {
            @Override
            public void run() {
                CleanUtils.setProgressCleaning(percent, progressBar, percentText);
                if (emptyFolderApps.get(0).isClean()) {
                    emptyFolderItem.getAppScans().remove(0);
                    categories = Arrays.asList(cacheItem, emptyFolderItem, apkItem);
                    adapter.notifyChildItemRemoved(1, 0);
                }
            }
        });
        // After a one-second pause the done screen opens with the summed clean sizes of the three
        // lists, and this activity finishes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                /**
                 * Start Done activity
                 */
                Intent intent = new Intent(getApplicationContext(), DoneAdsActivity.class);
                long size = CleanUtils.computeListSizeClean(selectedCacheApps) + CleanUtils.computeListSizeClean(selectedApkApps) +
                        CleanUtils.computeListSizeClean(emptyFolderScans);
                intent.putExtra(DoneAdsActivity.EXTRA_TOTAL_SIZE_CLEANED, size);
                startActivity(intent);
                /**
                 * --------------------------------------
                 * End
                 */
                finish();
            }
        }, 1000);

    }

    /**
     * Registers this activity as the cache listener and starts cleanCache only if the service
     * isn't already cleaning, so a rebind doesn't restart the work.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CleanerCacheService.CacheBinder binder = (CleanerCacheService.CacheBinder) service;
            cacheCleanerService = binder.getService();
            cacheCleanerService.setOnActionCleanListener(ChooseScanningJunkActivity.this);
            if (!cacheCleanerService.isCleaning()) cacheCleanerService.cleanCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheCleanerService.setOnActionCleanListener(null);
            cacheCleanerService = null;
        }
    };

    /**
     * Only stores the service reference, which startAdvancedClean uses later.
     */
    private ServiceConnection advancedConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AdvancedCacheService.ServiceBinder binder = (AdvancedCacheService.ServiceBinder) service;
            Log.d("ChooseJunkActivity", "bind service listener");
            advancedCacheService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            advancedCacheService = null;
        }
    };

    /**
     * Same as the cache connection: register as listener, then start cleanApk unless it is already
     * running.
     */
    private ServiceConnection apkConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            CleanerApkService.ApkServiceBinder binder = (CleanerApkService.ApkServiceBinder) service;
            apkCleanerService = binder.getService();
            apkCleanerService.setOnCleanActionListener(ChooseScanningJunkActivity.this);
            if (!apkCleanerService.isCleaning()) apkCleanerService.cleanApk();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            apkCleanerService.setOnCleanActionListener(null);
            apkCleanerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An analytics failure is caught and logged so it can't stop the screen from opening.
        try {
            Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Junk Clean")
                    .putCustomAttribute("Clean Junk File", 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Order matters here: the groups and lists have to be loaded before initDraw builds the
        // adapter from them.
        getIconToDisplay();
        initDraw();
        AccessibilityUtils.checkPermissionStorage(this, 2);
        // The interstitial comes from the shared holder and may be null or unloaded; both with-ad
        // paths check for that.
        interstitialAd = AdHolder.interstitialAd;
    }


    @Override
    protected void onResume() {
        Log.d("ChooseJunkActivity", "Calling on resume");
        super.onResume();

        // Started, then bound with flag 0, so the bind doesn't create the service; the start keeps
        // it alive. advancedBound records whether the bind succeeded.
        getApplication().startService(new Intent(this, AdvancedCacheService.class));
        advancedBound = getApplication().bindService(new Intent(this, AdvancedCacheService.class), advancedConnection, 0);

        // Returning to this screen while an advanced clean is running sends the BROADCAST_BACK
        // action.
        if (AdvancedCacheService.cleaning) {
            Log.d("ChooseJunkActivity", "Back button pressed");
            sendBroadcast(new Intent().setAction("BROADCAST_BACK"));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The event handlers receive checkbox and click events only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (cleaning) {
            // The cache connection stays bound after its phase; the apk one is bound once it ends.
            getApplication().unbindService(cacheConnection);
            if (cacheCleaned) {
                getApplication().unbindService(apkConnection);
            }
        }
        if (advancedBound) getApplication().unbindService(advancedConnection);
        // Same rule as on back: the advanced service is stopped only if it isn't in the middle of
        // a clean.
        if (!AdvancedCacheService.cleaning) {
            Log.d("ChooseJunkActivity", "calling on destroy, stop service");
            AdvancedCacheService.showDoneAd = false;
            stopService(new Intent(this, AdvancedCacheService.class));
        }
        // Both cleaning services are stopped, whatever their state, when the activity goes away.
        stopService(new Intent(this, CleanerCacheService.class));
        stopService(new Intent(this, CleanerApkService.class));
        super.onDestroy();
    }

}
