/*
 * Drives the home dashboard: it shows free and total RAM and storage with usage percentages, and
 * animates an arc and a meter hand up to a boost percentage. Two tiles on it open the junk scan
 * and boost screens. onCreateView loads preferences and calls initDraw to size the meter from a
 * cached or freshly measured layout size. Each onStart runs updateUi, which fills the figures,
 * computes boostPercent and only then starts the animation that reads it.
 */
package com.fenraren.cleanfastco.Fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Debug;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenraren.cleanfastco.Activity.ChooseScanningBoostActivity;
import com.fenraren.cleanfastco.Activity.ScanningJunkActivity;
import com.fenraren.cleanfastco.Object.AdHolder;
import com.fenraren.cleanfastco.Object.AppInfo;
import com.fenraren.cleanfastco.Object.CircleProcess.ArcProcess;
import com.fenraren.cleanfastco.Object.CircleProcess.DimensionUtils;
import com.fenraren.cleanfastco.R;
import com.fenraren.cleanfastco.Constants.AppConstants;
import com.fenraren.cleanfastco.helper.AppRater;
import com.fenraren.cleanfastco.util.FileSizeFormatter;
import com.fenraren.cleanfastco.Utils.StorageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MainFragment extends Fragment{
    private View rootView;
    private String TAG = "MainFragment";
    /**
     * Target for the arc and hand, in percent; the initial 70 is replaced by calculateCurrentBoost
     * before each animation starts.
     */
    private int boostPercent = 70;
    private ArcProcess circleProcess;
    private ImageView meterHand;
    /**
     * Ticks the arc forward; only one is kept, and it is replaced on each startAnimationProgress
     * call.
     */
    private Timer timer;
    private SharedPreferences prefs;

    /**
     * Assigned in initDraw and read by the layout listener and fixSizeOfProcessLayout, so initDraw
     * must run before either of them.
     */
    private View processHandLayout;

    private void registerLayoutListener(){
        // measure the layout once it has been laid out, then store its size
        Log.d(TAG, "Calling calculate process layout");
        processHandLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes it run once. Left in place, it would fire on
                // every later layout pass, including those caused by the size changes made just
                // below.
                processHandLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int viewWidth = processHandLayout.getMeasuredWidth();
                int viewHeight = processHandLayout.getMeasuredHeight();
                // Cached so that later views take the else branch of initDraw and size the meter
                // at once, instead of waiting for a layout pass.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(AppConstants.KEY_PROCESS_WIDTH, viewWidth);
                editor.putInt(AppConstants.KEY_PROCESS_HEIGHT, viewHeight);
                editor.apply();
                fixSizeOfProcessLayout(viewWidth, viewHeight);

            }
        });
    }

    private void updateUi(){
        // State 1 shows the rating dialog and then moves the state to 2, so the dialog appears on
        // one start only; other values show nothing.
        int rateState = prefs.getInt(AppConstants.KEY_RATE_STATE, 0);
        if(rateState == 1){
            AppRater.showRateDialog(getActivity());
            prefs.edit().putInt(AppConstants.KEY_RATE_STATE, 2).commit();
        }

        // RAM usage is the share that is not free: 1 GB free of 4 GB total gives (1 - 0.25) * 100
        // = 75.
        long freeRAM = FileSizeFormatter.getFreeRAM(getContext());
        long totalRAM = FileSizeFormatter.getTotalRAM(getContext());
        Log.d(TAG, "Set text in main fragment");
        ((TextView) rootView.findViewById(R.id.txt_free_ram)).setText(FileSizeFormatter.convertFileSizeInReduceUnit(freeRAM));
        ((TextView) rootView.findViewById(R.id.txt_total_ram)).setText(FileSizeFormatter.convertFileSizeInReduceUnit(totalRAM));
        ((TextView) rootView.findViewById(R.id.percent_ram_usage)).setText("" + (int)((1.0f - ((float)freeRAM / (float)totalRAM)) *100));

        long totalStorage,freeStorage;


        // A nonzero SD card total adds the card's free and total space to the system partition's;
        // otherwise only the system partition is counted.
        if(StorageInfo.getSDCardTotal(getContext()) != 0){
            freeStorage = StorageInfo.getSDCardFree(getContext()) + StorageInfo.getSystemSpaceFree(getContext());
            totalStorage = StorageInfo.getSDCardTotal(getContext()) + StorageInfo.getSystemSpaceTotal(getContext());
        }else {
            freeStorage = StorageInfo.getSystemSpaceFree(getContext());
            totalStorage = StorageInfo.getSystemSpaceTotal(getContext());
        }

        // Used share of storage, truncated to an int: 32 GB total with 8 GB free gives 24 / 32 *
        // 100 = 75. A zero total makes the double NaN, which casts to 0.
        int usagePercent = (int)((double)(totalStorage - freeStorage) / totalStorage * 100.0);

        ((TextView) rootView.findViewById(R.id.txt_storage_free)).setText(FileSizeFormatter.convertFileSizeInReduceUnit(freeStorage));
        ((TextView) rootView.findViewById(R.id.txt_storage_total)).setText(FileSizeFormatter.convertFileSizeInReduceUnit(totalStorage));

        ((TextView) rootView.findViewById(R.id.txt_percent_storage_usage)).setText(""+usagePercent);

        // calculate current boost

        calculateCurrentBoost(freeRAM);

        // start animation
        startAnimationProgress();
    }

    /**
     * Outside the five-minute window, it sums the memory of running services from other apps. It
     * then sets boostPercent to free RAM's share of free RAM plus that memory, so the more such
     * memory there is, the lower the meter reads.
     */
    public void calculateCurrentBoost(long freeRAM){
        long lastBoost = prefs.getLong(AppConstants.KEY_LAST_BOOST_TIME, 0);
        // Within BOOST_INTERVAL_MILLIS (5 minutes) of the last boost, the meter shows 100%.
        if(System.currentTimeMillis() - lastBoost < AppConstants.BOOST_INTERVAL_MILLIS){
            Log.d("Main", "Just boost in 5 minutes");
            boostPercent = 100;
        }else {
            ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
            List<AppInfo> runningAppInfo = new ArrayList<>();
            long servicesRAM = 0;
            for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
                AppInfo thisAppInfo = null;
                // Services of system apps and of updated system apps are skipped. If the package
                // can't be found, neither check applies and the service is still counted.
                try {
                    if ((getContext().getPackageManager().getApplicationInfo(runningServiceInfo.service.getPackageName(), 0).flags & ApplicationInfo.FLAG_SYSTEM) == 1)
                        continue;
                    if ((getContext().getPackageManager().getApplicationInfo(runningServiceInfo.service.getPackageName(), 0).flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
                        continue;
                } catch (PackageManager.NameNotFoundException e) {
                }
                // Services running in a process named like this app's package are left out of the
                // total.
                if (!runningServiceInfo.process.equals(getContext().getPackageName())) {
                    int[] pids = new int[]{runningServiceInfo.pid};
                    thisAppInfo = new AppInfo(runningServiceInfo.service.getPackageName(), runningServiceInfo.pid);
                    Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(pids);
                    // getTotalPss reports kilobytes, so multiplying by 1024 gives bytes.
                    long processMemory = memoryInfo[0].getTotalPss() * 1024;

                    // Only the first entry that AppInfo.equals matches adds its memory here; a
                    // repeat goes to the else branch.
                    if (!runningAppInfo.contains(thisAppInfo)) {
                        runningAppInfo.add(thisAppInfo);
                        servicesRAM += processMemory;
                    }else {
                        AppInfo oldAppInfo = runningAppInfo.get(runningAppInfo.indexOf(thisAppInfo));
                        if(thisAppInfo.packageName != oldAppInfo.packageName)
                            servicesRAM += processMemory;
                    }
                }
            }

            // For example, 1000 MB free and 250 MB of service memory give 1000 / 1250 * 100 = 80.
            // The float division keeps the fraction until the final cast truncates it.
            boostPercent = (int) (freeRAM / (float) (freeRAM + servicesRAM) * 100);
            Log.d(TAG, "calculate current boost finish");
        }
    }

    /**
     * Derives every meter size from the measured width. A width of 1000 makes the circle 550
     * square, the background 440, and the hand 374 tall and 37 wide. It also shifts the hand
     * layout down by 550 / 11 = 50 in integer division.
     */
    public void fixSizeOfProcessLayout(int viewWidth, int viewHeight){

        Log.d(TAG, "calling on fix size process layout: width " + viewWidth + " height " + viewHeight);

        int heightOfCircleLayout = (int)(0.55 * viewWidth);
        ViewGroup.LayoutParams params = rootView.findViewById(R.id.circle_process).getLayoutParams();
        params.height = heightOfCircleLayout;
        params.width = heightOfCircleLayout;
        rootView.findViewById(R.id.circle_process).setLayoutParams(params);

        params = rootView.findViewById(R.id.imageBackgroundProcess).getLayoutParams();
        params.height = (int)(heightOfCircleLayout * 0.8);
        params.width = (int)(heightOfCircleLayout * 0.8);
        rootView.findViewById(R.id.imageBackgroundProcess).setLayoutParams(params);

        RelativeLayout.LayoutParams handParams = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.meter_hand).getLayoutParams();
        handParams.height = (int)(heightOfCircleLayout * 0.68);
        handParams.width = (int)(heightOfCircleLayout * 0.68 * 0.1);
        // The bottom margin is half the layout height less a fixed fraction of the hand's height.
        // With height 800 and a 374 hand, it is about 400 - 74.4, which truncates to 325.
        handParams.setMargins(0, 0, 0, (int)(viewHeight / 2 - heightOfCircleLayout * 0.68 * 0.19895704057999997));

        rootView.findViewById(R.id.meter_hand).setLayoutParams(handParams);

        processHandLayout.setTranslationY(heightOfCircleLayout/11);

        // The slow, optimal and speed labels are offset by fractions of the circle size, so they
        // stay in place relative to the circle when it is resized.
        rootView.findViewById(R.id.txt_slow_booster).setTranslationY((float) (-heightOfCircleLayout * 0.12));
        rootView.findViewById(R.id.txt_slow_booster).setTranslationX( (float) (heightOfCircleLayout * 0.05));
        rootView.findViewById(R.id.txt_optimal_booster).setTranslationY((float) (-heightOfCircleLayout * 0.12));
        rootView.findViewById(R.id.txt_speed_booster).setTranslationY((float) (0.8 * heightOfCircleLayout / 2.0 * 0.53));

        Log.d(TAG, "Done fix size process layout");

    }
    public void initDraw(){
        // use the stored size if there is one, else measure the layout after it is laid out
        processHandLayout = rootView.findViewById(R.id.layout_process_hand);
        if(!prefs.contains(AppConstants.KEY_PROCESS_WIDTH))
            registerLayoutListener();
        else {
            int viewWidth = prefs.getInt(AppConstants.KEY_PROCESS_WIDTH, 0);
            int viewHeight = prefs.getInt(AppConstants.KEY_PROCESS_HEIGHT, 0);
            // A zero in either stored value falls back to measuring, so a size saved before the
            // view had real dimensions is not used.
            if(viewHeight != 0 && viewWidth != 0){
                fixSizeOfProcessLayout(viewWidth, viewHeight);
            }else
                registerLayoutListener();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "calling on create view");
        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // Sets the library's app-wide default font each time the view is created.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/UTM Avo.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        // prefs must be loaded before initDraw below and before onStart calls updateUi, since both
        // read it.
        prefs = getContext().getSharedPreferences(AppConstants.PREFS_NAME,Context.MODE_PRIVATE);


        rootView.findViewById(R.id.layout_clean_junk_files).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),ScanningJunkActivity.class);
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.layout_booster_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),ChooseScanningBoostActivity.class);
                startActivity(intent);
            }
        });

        initDraw();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is created only in onStart, so it is null if the fragment never started.
        if (timer != null) timer.cancel();
    }

    @Override
    public void onResume() {
        new AdHolder(getContext());
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshing in onStart recomputes the figures and replays the animation each time the
        // screen becomes visible again.
        updateUi();
    }

    /**
     * Animates two things at once. A timer raises the arc by 1 every 20 ms after a 50 ms delay
     * until it reaches boostPercent, so 80% takes about 50 + 80 * 20 = 1650 ms. Meanwhile the hand
     * rotates from the start angle to the matching angle over 1500 ms.
     */
    public void startAnimationProgress() {

        circleProcess = ((ArcProcess) rootView.findViewById(R.id.circle_process));
        meterHand = ((ImageView) rootView.findViewById(R.id.meter_hand));
        /*
            Start animating the progress
         */
        // A restart before the last animation ended stops that animation's timer first.
        if (timer != null) timer.cancel();

        timer = new Timer();
        // Resetting to 0 makes each start animate from empty rather than from the last value.
        circleProcess.setProgress(0);
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Progress changes run on the UI thread. Once the fragment is detached,
                        // getActivity returns null and the resulting exception is swallowed, so
                        // that tick does nothing.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (circleProcess.getProgress() >= boostPercent)
                                    timer.cancel();
                                else
                                    circleProcess.setProgress(circleProcess.getProgress() + 1);
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }, 50, 20);
        }catch (Exception e){
            e.printStackTrace();
        }

        // The pivot is the horizontal centre of the hand and 0.801043 of its height from the top.
        // The overshoot interpolator swings past the target before settling.
        RotateAnimation anim = new RotateAnimation(DimensionUtils.START_DEGREE,DimensionUtils.toDegreePercent(boostPercent), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,0.801043f);
        anim.setFillAfter(true);
        anim.setFillEnabled(true);
        anim.setInterpolator(new OvershootInterpolator());
        anim.setDuration(1500);
        meterHand.startAnimation(anim);
    }
}
