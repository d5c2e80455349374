/*
 * Scans running apps with CleanerMemoryService, lists them for the user to pick from, then frees
 * memory either through AdvancedBoosterService or through the service's normal clean. onCreate
 * reads the last boost time from preferences and either jumps straight to DoneAdsActivity or binds
 * scanConnection, which starts the scan. Scan callbacks add to suggestedSize, then sort the
 * results into the single scanGroup and draw the list. EventBus checkbox events, handled only
 * between onStart and onStop, edit the selection and recompute selectedCleanSize. The boost button
 * builds appsToClean, and clean callbacks drive the progress bar, remove cleaned rows, save the
 * boost time and open DoneAdsActivity; onResume starts and binds the booster service, and
 * onDestroy undoes each binding.
 */
package com.fenraren.cleanfastco.Activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.fenraren.cleanfastco.Base.BaseChooseScanningActivity;
import com.fenraren.cleanfastco.Object.AdHolder;
import com.fenraren.cleanfastco.Object.AppInfo;
import com.fenraren.cleanfastco.Object.AppScanGroup;
import com.fenraren.cleanfastco.R;
import com.fenraren.cleanfastco.Service.AdvancedBoosterService;
import com.fenraren.cleanfastco.Service.CleanerMemoryService;
import com.fenraren.cleanfastco.adapter.AppScanAdapter;
import com.fenraren.cleanfastco.Constants.AppConstants;
import com.fenraren.cleanfastco.dialog.AccessibilityGuideDialog;
import com.fenraren.cleanfastco.event.AppScanAdsCloseEvent;
import com.fenraren.cleanfastco.event.AppScanCheckboxEvent;
import com.fenraren.cleanfastco.event.AppScanKindCheckEvent;
import com.fenraren.cleanfastco.helper.CleanUtils;
import com.fenraren.cleanfastco.util.AppListSortFilter;
import com.fenraren.cleanfastco.util.AccessibilityUtils;
import com.fenraren.cleanfastco.util.FileSizeFormatter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as both scan and clean listener; the one cleanerService field holds whichever service
 * instance connected last through scanConnection or cleanConnection.
 */
public class ChooseScanningBoostActivity extends BaseChooseScanningActivity implements  CleanerMemoryService.ScanListener,CleanerMemoryService.CleanListener {
    public static String TAG = "ChooseScanBoostActivity";
    private RecyclerView recyclerView;
    private AppScanAdapter adapter;
    private CleanerMemoryService cleanerService;
    /**
     * Backing list for scanGroup; it is replaced on scan completion and by setIconToApps, so every
     * replacement is followed by scanGroup.setAppScans to keep index-based edits and the displayed
     * rows on the same list.
     */
    private ArrayList<AppInfo> appScans = new ArrayList<>();
    private AdvancedBoosterService boosterService;
    private List<AppScanGroup> displayItems;
    /**
     * The only group shown; the adapter calls below address it as parent position 0.
     */
    private AppScanGroup scanGroup = new AppScanGroup(0, true, appScans, 4);
    private  InterstitialAd interstitialAd;
    /**
     * Filled in startBoost, then read by boostNormal, the accessibility receiver, and
     * onCleanMemoryUpdated as the divisor for the progress percentage.
     */
    private ArrayList<AppInfo> appsToClean;
    /**
     * Cleared once a boost starts or the screen is leaving, so showAdAndBoost goes straight to
     * startBoost instead of showing the interstitial.
     */
    private boolean shouldShowAd = true;
    /**
     * Running sum of the positive sizes reported while scanning; it feeds both the live size label
     * and the group's kind size.
     */
    private long suggestedSize;
    /**
     * Sum over the checked apps, recomputed on every selection change and passed to
     * DoneAdsActivity as the cleaned total.
     */
    private long selectedCleanSize;
    private SharedPreferences prefs = null;
    /**
     * Both flags are read by onBackPressed to decide whether to detach from the scan service and
     * finish.
     */
    private boolean isScanning = false;
    private boolean isCleaning = false;
    // Set when scanConnection and boosterConnection are bound; onDestroy unbinds what is set.
    private boolean scanBound = false, boosterBound = false;
    /**
     * Index of the ad row within appScans; startBoost skips this index and the close event removes
     * it.
     */
    private int adsPosition = 0;
    private boolean useNormalBoost  = false;
    private boolean hasAdsItem = false, iconDisplayed = false;
    @Override
    public int getLayoutId() {
        return R.layout.activity_choose_scanning_boost;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Calling on create");
        super.onCreate(savedInstanceState);

        // Analytics is wrapped so any exception it throws is only printed and onCreate continues.
        try {
            Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Boost Device").putCustomAttribute("Boost Phone", 2));
        } catch (Exception e) {
            e.printStackTrace();
        }

        prefs = getApplicationContext().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key defaults to 0, so on first run the elapsed time equals the current epoch
        // millis and far exceeds the interval, which means a scan runs.
        long lastBoostTime = prefs.getLong(AppConstants.KEY_LAST_BOOST_TIME, 0);
        long timeLastNow = System.currentTimeMillis() - lastBoostTime;
        boolean justBoosted = timeLastNow < AppConstants.BOOST_INTERVAL_MILLIS;
        // A recent boost skips scanning entirely; scanBound stays false, so onDestroy does not
        // unbind scanConnection.
        if (justBoosted) {
          Log.d(TAG, "Just boost in 5 minutes");
            shouldShowAd = false;
            Intent i = new Intent(getApplicationContext(), DoneAdsActivity.class);
            i.putExtra(DoneAdsActivity.EXTRA_NO_RUNNING_APP, true);
            startActivity(i);
            finish();
        } else {
            Intent scanIntent = new Intent(this, CleanerMemoryService.class);
            // Bound on the Application context, which is why onDestroy unbinds through
            // getApplication(); bindService's boolean result records whether the binding was made.
            scanBound = getApplication().bindService(scanIntent, scanConnection, Context.BIND_AUTO_CREATE);
        }
        // Shared preloaded interstitial; it may be null, which showAdAndBoost checks before use.
        interstitialAd = AdHolder.interstitialAd;

    }

    /**
     * On connect it attaches this activity as the scan listener, and only starts a scan when none
     * is running, so an in-progress scan still reports here.
     */
    private ServiceConnection scanConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            cleanerService = ((CleanerMemoryService.CleanerBinder) service).getService();
            cleanerService.setOnActionScanListener(ChooseScanningBoostActivity.this);
            //Start scanning unless a scan is already running
            if (!cleanerService.isScanning()) {
                cleanerService.scanRunProcess();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cleanerService.setOnActionScanListener(null);
            cleanerService = null;

        }
    };

    /**
     * Bound only by boostNormal, right after startService has delivered the app list as intent
     * extras.
     */
    private ServiceConnection cleanConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            cleanerService = ((CleanerMemoryService.CleanerBinder) service).getService();
            cleanerService.setOnActionCleanListener(ChooseScanningBoostActivity.this);
            //Start cleaning unless a clean is already running
            if (!cleanerService.isCleaning()) {
                cleanerService.cleanAllProcess();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cleanerService.setOnActionCleanListener(null);
            cleanerService = null;

        }
    };

    /**
     * Prepares scanGroup from the sorted appScans and wraps it as displayItems, so it must run
     * before initDraw builds the adapter.
     */
    public void getIconToDisplay() {
        iconDisplayed = true;


        if (!iconDisplayed && prefs.getInt(AppConstants.KEY_BOOST_ADS_COUNT, 0) < AppConstants.MAX_ADS_CLICKS) {
            Log.d(TAG, prefs.getInt(AppConstants.KEY_BOOST_ADS_COUNT, 0) + " time click ads");
            hasAdsItem = true;
            if (appScans.size() <= 8) {
                adsPosition = appScans.size() / 2;
            }

            if (appScans.size() < 3) {
                adsPosition = appScans.size();
            }
            if (appScans.size() > 8) {
                adsPosition = 4;
            }
            AppInfo appInfo = new AppInfo("ads_app");
            appInfo.setAppScanKind(5);
            appScans.add(adsPosition, appInfo);
            Log.d(TAG, "add position app ads " + adsPosition);
        }


        scanGroup.setAppScans(appScans);

        // A single unchecked app is enough to clear the group's clean-all flag, so the loop stops
        // at the first one.
        for (AppInfo appInfo : appScans) {
            if (!appInfo.isClean()) {
                scanGroup.setCleanAll(false);
                break;
            }
        }

        scanGroup.setCleanKindSize(suggestedSize);

        // setIconToApps returns the list that is kept, and the group is re-pointed to it on the
        // next line.
        appScans = CleanUtils.setIconToApps(getApplicationContext(), scanGroup);

        scanGroup.setAppScans(appScans);


        // A fixed-size one-element list holding the group, matching the adapter's parent index 0.
        displayItems = Arrays.asList(scanGroup);
    }


    /**
     * Builds the adapter from displayItems, shows the clean button and the suggested and selected
     * sizes, and wires the boost button.
     */
    public void initDraw() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        adapter = new AppScanAdapter(this, displayItems);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        findViewById(R.id.frame_btn_clean).setVisibility(View.VISIBLE);
        CleanUtils.setCleanBtnBehaviorWhenScroll(recyclerView, this);
        ((TextView) findViewById(R.id.sizeSuggestedScanning)).setText(FileSizeFormatter.roundFileSize(CleanUtils.computeSizeCleanSuggested(displayItems)));
        ((TextView) findViewById(R.id.unitSuggestedScanning)).setText(FileSizeFormatter.computeFileSizeUnit(CleanUtils.computeSizeCleanSuggested(displayItems)));
        ((TextView) findViewById(R.id.txt_size_suggested_boost)).setText("/ " + FileSizeFormatter.convertFileSize(CleanUtils.computeSizeCleanSuggested(displayItems)));
        changeTextSizeChoosingTotal();
        findViewById(R.id.btnClean).setOnClickListener(boostClickListener);

        //at the first start, if no any app to show or only the ads icon then we will go to done ads
        if ((appScans.size() == 0 || appScans.size() == 1 && hasAdsItem)) {
            shouldShowAd = false;
            Intent i = new Intent(getApplicationContext(), DoneAdsActivity.class);
            i.putExtra(DoneAdsActivity.EXTRA_NO_RUNNING_APP, true);
            startActivity(i);
            finish();

        }
    }

    /**
     * Recomputed from the group's current list, so it reflects rows removed by the ad-close event
     * as well as checkbox changes.
     */
    public void changeTextSizeChoosingTotal() {
        selectedCleanSize = CleanUtils.computeListSizeClean(scanGroup.getAppScans());
        ((TextView) findViewById(R.id.sizeChooseScanning)).setText(FileSizeFormatter.convertFileSize(selectedCleanSize));
        ((TextView) findViewById(R.id.txtClean)).setText(getResources().getString(R.string.btn_boost) + FileSizeFormatter.convertFileSize(selectedCleanSize));
    }


    /**
     * With no threadMode this runs on the posting thread (EventBus default POSTING).
     */
    @Subscribe
    public void onAppScanCheckboxEvent(AppScanCheckboxEvent event) {
        // Subtracting one turns the event's position into an appScans index; for example position
        // 3 becomes index 2, which is used both for the CleanUtils call and for
        // notifyChildItemChanged.
        int pos = event.getPosition() - 1;
        //update each app is checked machine
        if (event.isCheck()) {
            CleanUtils.checkItem(appScans, pos, scanGroup);
        } else {
            CleanUtils.uncheckItemBoost(appScans, pos, scanGroup, getApplicationContext());
        }
        //update display Item after change event on view
        adapter.notifyChildItemChanged(0, pos);
        adapter.notifyParentItemChanged(0);
        displayItems = Arrays.asList(scanGroup);

        // update the value size and check for total item
        changeTextSizeChoosingTotal();
    }


    /**
     * ThreadMode.MAIN delivers this on the main thread, so the adapter calls below run there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppScanKindCheckboxEvent(AppScanKindCheckEvent event) {
        //update each app is checked machine
        if (event.isChecked()) {
            CleanUtils.checkList(appScans, scanGroup);
        } else {
            CleanUtils.unCheckList(appScans, scanGroup);
        }
        //update display Item after change event on view
        for (int i = 0; i < scanGroup.getAppScans().size(); i++) {
            adapter.notifyChildItemChanged(0, i);
        }
        adapter.notifyParentItemChanged(0);

        displayItems = Arrays.asList(scanGroup);
        // update the value size and check for total item
        changeTextSizeChoosingTotal();
    }

    /**
     * Removes the ad row at adsPosition, then resets adsPosition and hasAdsItem so that startBoost
     * no longer skips an index.
     */
    @Subscribe
    public void onAppScanAdsCloseEvent(AppScanAdsCloseEvent event){
        if(event.isClickedClose()){
            appScans.remove(adsPosition);
            scanGroup.setAppScans(appScans);
            displayItems = Arrays.asList(scanGroup);
            adapter.notifyChildItemRemoved(0,adsPosition);
            adapter.notifyDataSetChanged();

            adsPosition = 0;
            hasAdsItem = false;

        }
    }
    /**
     * With accessibility enabled the interstitial may be shown before boosting; without it the
     * boost starts at once and no ad is shown.
     */
    View.OnClickListener boostClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (AccessibilityUtils.isAccessibilitySettingsOn(getApplicationContext())) {
                showAdAndBoost();
            } else {
                startBoost();
            }
        }
    };

    /**
     * The listener is set before show() so closing the ad continues into startBoost; a missing or
     * unloaded ad, or shouldShowAd being false, boosts immediately.
     */
    private void showAdAndBoost() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    startBoost();
                }
            });

            if (shouldShowAd) {
                interstitialAd.show();
            } else {
                startBoost();
            }
        } else {
            startBoost();
        }
    }

    /**
     * Copies each checked app into appsToClean as a new AppInfo holding only the package name and
     * clean size, then picks a boost path by API level and permissions.
     */
    public void startBoost() {
        appsToClean = new ArrayList<>();
        for (int i = 0; i < appScans.size(); i++) {
            AppInfo app = appScans.get(i);
            Log.d(TAG, "is added ads " + hasAdsItem);
            if (!hasAdsItem) {
                if (app.isClean()) {
                    appsToClean.add(new AppInfo(app.getPackageName(), app.getCleanSize()));
                }
            } else {
                // For example with adsPosition 2 and five rows, only indices 0, 1, 3 and 4 are
                // considered.
                if (i != adsPosition) {
                    if (app.isClean()) {
                        appsToClean.add(new AppInfo(app.getPackageName(), app.getCleanSize()));
                    }
                }
            }
        }

        //Start view in the screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // On API 23+ without overlay permission the user is sent to the permission screen;
            // this path starts no boost.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } else {
                //Check permission accessibility for boost advanced
                if (AccessibilityUtils.isAccessibilitySettingsOn(getApplicationContext())) {
                    //Fall back to normal boost when the boost string cannot be found in settings
                    if (AccessibilityUtils.canFindStringBoostInSetting(getApplicationContext())) {

                        shouldShowAd = false;
                        isCleaning = true;
                        // boosterService comes from boosterConnection, bound in onResume;
                        // isCleaning marks the boost as running for onBackPressed.
                        boosterService.startAdvancedBoost(appsToClean, ChooseScanningBoostActivity.this);

                    } else {
                        boostNormal();
                    }

                } else {

                    // Accessibility is off, so a bottom sheet offers enabling it or falling back
                    // to the normal boost.
                    final View sheetView = ChooseScanningBoostActivity.this.getLayoutInflater().inflate(R.layout.dialog_accessibility, null);
                    final Dialog dialog = new BottomSheetDialog(ChooseScanningBoostActivity.this);
                    dialog.setContentView(sheetView);

                    TextView btnAllow = (TextView) dialog.findViewById(R.id.btn_enable);
                    TextView btnNotNow = (TextView) dialog.findViewById(R.id.btn_not_now);

                    btnAllow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The receiver is registered only here, which is why onDestroy wraps
                            // unregisterReceiver: it throws IllegalArgumentException for a
                            // receiver that was never registered.
                            registerReceiver(boostResultReceiver, new IntentFilter("BROADCAST_ALLOW_ACCESSIBILITY"));
                            startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
                            new AccessibilityGuideDialog(ChooseScanningBoostActivity.this).show();
                        }
                    });

                    btnNotNow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            boostNormal();
                        }
                    });

                    // A peek height of 2000 px is taller than the sheet content, so the sheet
                    // opens fully expanded.
                    BottomSheetBehavior behavior = BottomSheetBehavior.from((View) sheetView.getParent());
                    behavior.setPeekHeight(2000);

                    dialog.show();
                }
            }
        } else {
            boostNormal();
        }
    }

    /**
     * Handles the allow-accessibility broadcast; it adds the overlay view and starts the advanced
     * boost only when SHOULD_BOOST is true (default false), and a null boosterService ends up in
     * the NullPointerException catch.
     */
    private BroadcastReceiver boostResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                shouldShowAd = false;
                isCleaning = true;
                boosterService.addViewInWindowManager();
                boolean shouldBoost = intent.getBooleanExtra("SHOULD_BOOST", false);
                if (shouldBoost) {
                    boosterService.startAdvancedBoost(appsToClean, ChooseScanningBoostActivity.this);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Starts CleanerMemoryService with the chosen apps, then binds cleanConnection so that
     * connecting starts cleanAllProcess, and swaps the button for the progress bar.
     */
    public void boostNormal() {
        shouldShowAd = false;
        // Tells onDestroy to unbind cleanConnection, bound below.
        useNormalBoost = true;
        isCleaning = true;
        // A 250 ms removal animation lets the rows removed in onCleanMemoryUpdated slide out as
        // each app is cleaned.
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.getItemAnimator().setRemoveDuration(250);

        Intent cleanIntent = new Intent(getApplicationContext(), CleanerMemoryService.class);
        cleanIntent.putExtra("clean_app_memory", appsToClean);
        // True only when every row was selected; for example six rows with six checked gives true,
        // and five checked gives false.
        cleanIntent.putExtra("clean_all_app", appsToClean.size() == appScans.size());
        // A started service keeps running until it is stopped, independent of bindings; onDestroy
        // stops it explicitly.
        getApplicationContext().startService(cleanIntent);
        getApplication().bindService(cleanIntent, cleanConnection, Context.BIND_AUTO_CREATE);


        final Animation animShow = android.view.animation.AnimationUtils.loadAnimation(getApplication(),
                R.anim.btn_clean_show);
        Animation animHide = android.view.animation.AnimationUtils.loadAnimation(getApplication(),
                R.anim.btn_clean_hide);
        animHide.setDuration(250);
        animShow.setDuration(250);
        // When the 250 ms hide finishes, the button frame is removed and the progress frame is
        // shown with the 250 ms show animation.
        animHide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.frame_btn_clean).setVisibility(View.GONE);
                findViewById(R.id.frame_progressbar_cleaning).setVisibility(View.VISIBLE);
                findViewById(R.id.frame_progressbar_cleaning).startAnimation(animShow);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        findViewById(R.id.frame_btn_clean).startAnimation(animHide);
    }


    /**
     * Sorts the results by size with an empty filter string, then runs getIconToDisplay before
     * initDraw, which reads displayItems, and finally replaces the spinner with the list.
     */
    @Override
    public void onScanMemoryCompleted(Context context, List<AppInfo> apps) {
        isScanning = false;
        //sort before draw
        appScans = new AppListSortFilter(getBaseContext(), apps, AppListSortFilter.SortOption.SIZE, "").getFilteredItems();
        getIconToDisplay();
        initDraw();
        //stop scan runable
        findViewById(R.id.img_state_scanning).clearAnimation();
        findViewById(R.id.img_state_scanning).setVisibility(View.GONE);
        findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);

    }

    @Override
    public void onScanMemoryStarted(Context context) {
        isScanning = true;
        // Spins about its own centre once every 450 ms, repeating until onScanMemoryCompleted
        // clears the animation.
        RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(450);
        anim.setRepeatCount(Animation.INFINITE);
        findViewById(R.id.img_state_scanning).startAnimation(anim);

    }

    @Override
    public void onScanMemoryUpdated(Context context, String appName, String packageName, String size, String prog) {

        // The size arrives as a decimal string; zero and negative values are ignored, and a
        // non-numeric string throws NumberFormatException from Long.parseLong.
        if (Long.parseLong(size) > 0) {
            suggestedSize += Long.parseLong(size);
        }


        // new Handler() attaches to the looper of the thread that made this callback, and the
        // label update runs there.
        new Handler().post(new Runnable() {
            public void run() {
                ((TextView) findViewById(R.id.sizeSuggestedScanning)).setText(FileSizeFormatter.roundFileSize(suggestedSize));
                ((TextView) findViewById(R.id.unitSuggestedScanning)).setText(FileSizeFormatter.computeFileSizeUnit(suggestedSize));
            }

        });
    }


    @Override
    public void onCleanMemoryStarted(Context context) {

    }


    /**
     * Saves the boost time first, so an onCreate within the interval skips scanning; it shows 100%
     * at once and opens DoneAdsActivity with selectedCleanSize after 1000 ms.
     */
    @Override
    public void onCleanMemoryCompleted(Context context, final long sizeCleaned) {
        // stop clean board and go to done ads activity
        writeTimeBoostToSharedPreference();
        isCleaning = false;

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                CleanUtils.setProgressCleaning(100, ((ProgressBar) findViewById(R.id.progressBar_boosting)), ((TextView) findViewById(R.id.percent_boosting)));

            }
        });

        new Handler().postDelayed(new Runnable() {
            public void run() {
                Intent i = new Intent(getApplicationContext(), DoneAdsActivity.class);
                i.putExtra(DoneAdsActivity.EXTRA_TOTAL_SIZE_CLEANED, selectedCleanSize);
                startActivity(i);
                finish();
            }

        }, 1000);

    }

    @Override
    public void onCleanMemoryUpdated(Context context, final String packageName, String prog) {


        // prog is the count of apps cleaned so far, capped at appsToClean.size(); for example 3 of
        // 4 gives 75, and a reported 5 of 4 is capped to 100.
        int cleanedCount = Integer.parseInt(prog);

        if (cleanedCount > appsToClean.size()) {
            cleanedCount = appsToClean.size();
        }
        // With an empty appsToClean, 0f / 0 is NaN, and casting NaN to int yields 0.
        final int percent = (int) ((float) cleanedCount / appsToClean.size() * 100);

        new Handler().post(new Runnable() {
            @Override
            public void run() {

                CleanUtils.setProgressCleaning(percent, ((ProgressBar) findViewById(R.id.progressBar_boosting)), ((TextView) findViewById(R.id.percent_boosting)));
                //remove each item is cleaned from the list
                for (int i = 0; i < scanGroup.getAppScans().size(); i++) {

                    if (scanGroup.getAppScans().get(i).getPackageName().equals(packageName)) {

                        scanGroup.getAppScans().remove(i);
                        displayItems = Arrays.asList(scanGroup);
                        adapter.notifyChildItemRemoved(0, i);
                        break;

                    }

                }
            }
        });

    }

    /**
     * Stores the booster service for startBoost and the receiver; since onResume binds with flags
     * 0, the service must already be started for this to connect.
     */
    private ServiceConnection boosterConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            AdvancedBoosterService.LocalBinder binder = (AdvancedBoosterService.LocalBinder) service;
            Log.d(TAG, "bind service listener");
            boosterService = binder.getService();

        }

        public void onServiceDisconnected(ComponentName className) {
            boosterService = null;
            // Losing the booster service also clears the cleaning flag.
            isCleaning = false;
        }
    };


    /**
     * The booster service is stopped unless a boost is in progress, and showDoneAds is cleared
     * before stopping it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!AdvancedBoosterService.boosting) {
            Log.d(TAG, "back press, stop service");
            AdvancedBoosterService.showDoneAds = false;
            stopService(new Intent(this, AdvancedBoosterService.class));
        }

        // While scanning or cleaning, the scan listener is detached before finishing; the try
        // covers a cleanerService that is already null.
        if (isScanning | isCleaning) {
            try {
                cleanerService.setOnActionScanListener(null);
                cleanerService = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }
    }

    /**
     * Detaches from and stops the services: an in-progress advanced boost is left running, while
     * CleanerMemoryService is stopped after its connections are unbound.
     */
    @Override
    public void onDestroy() {
        shouldShowAd = false;
        try {
            unregisterReceiver(boostResultReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!AdvancedBoosterService.boosting) {
            Log.d(TAG, "calling on destroy, stop service");
            AdvancedBoosterService.showDoneAds = false;
            stopService(new Intent(this, AdvancedBoosterService.class));
        }
        // Each connection that was bound is unbound, whether or not its work has finished.
        if (scanBound) {
            getApplication().unbindService(scanConnection);
        }
        // Normal boost binds cleanConnection; the booster connection is bound on every resume.
        if (useNormalBoost) {
            getApplication().unbindService(cleanConnection);
        }
        if (boosterBound) {
            getApplication().unbindService(boosterConnection);
        }
        stopService(new Intent(this, CleanerMemoryService.class));
        super.onDestroy();
    }

    /**
     * Starts the booster service before binding with flags 0, which does not create it; if a boost
     * is running, BROADCAST_BACK is sent to AdvancedBoosterService.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "calling on resume");
        super.onResume();

        getApplication().startService(new Intent(ChooseScanningBoostActivity.this, AdvancedBoosterService.class));
        boosterBound = getApplication().bindService(new Intent(this, AdvancedBoosterService.class), boosterConnection, 0);
        if (AdvancedBoosterService.boosting) {
            Log.d(TAG, "Back button pressed");
            sendBroadcast(new Intent().setAction("BROADCAST_BACK"));
        }
    }

    /**
     * commit() writes synchronously; onCreate compares this timestamp with the boost interval.
     */
    public void writeTimeBoostToSharedPreference() {
        long now = System.currentTimeMillis();

        prefs.edit().putLong(AppConstants.KEY_LAST_BOOST_TIME, now).commit();

    }

    /**
     * Registered in onStart and unregistered in onStop, so checkbox and ad-close events are
     * handled only while the screen is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


}
