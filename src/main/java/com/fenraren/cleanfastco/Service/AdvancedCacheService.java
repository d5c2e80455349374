/*
 * Runs a cache clean over a list of apps, one app at a time, behind a full-screen overlay.
 * startAdvancedCleanCache stores the list, adds the overlay, opens the first app's details screen
 * and arms a 10-second timeout. Each "BROADCAST_ACCESSIBILITY" broadcast moves to the next app,
 * updates the count, percent and progress bar, and re-arms the timeout. After the last app the
 * service stops itself. onDestroy then may open DoneAdsActivity and removes the overlay after
 * moveViewDelay ms. onCreate must run before startAdvancedCleanCache, since it builds the overlay
 * view and the handler that the later steps use.
 */
package com.fenraren.cleanfastco.Service;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenraren.cleanfastco.Activity.DoneAdsActivity;
import com.fenraren.cleanfastco.Object.AppInfo;
import com.fenraren.cleanfastco.R;
import com.fenraren.cleanfastco.watcher.HomeKeyWatcher;
import com.fenraren.cleanfastco.util.AccessibilityUtils;
import com.fenraren.cleanfastco.util.FileSizeFormatter;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.List;

public class AdvancedCacheService extends Service {

    public static String TAG = "AdvancedCacheService";
    /**
     * True from startAdvancedCleanCache until the last app is handled or the service is destroyed;
     * static, so it can be read without a bound instance.
     */
    public static boolean cleaning = false;
    /**
     * Activity finished on every stop path; onDestroy also starts DoneAdsActivity from it, then
     * sets it to null.
     */
    public static Activity targetActivity;
    /**
     * Reset to true at each start. The close, back-tap, interrupt and timeout paths clear it, so
     * onDestroy skips the done screen after those.
     */
    public static boolean showDoneAd = true;
    /**
     * Milliseconds onDestroy waits before removing the overlay. A start sets 400, back tap and
     * long home press set 1400, and the close button sets 1500.
     */
    public static int moveViewDelay = 1000;
    public static WindowManager windowManager;
    /**
     * Sum of getCleanSize over the apps given to startAdvancedCleanCache; handed to
     * DoneAdsActivity in onDestroy.
     */
    private long totalCleanSize = 0L;
    private IBinder binder = new ServiceBinder();
    private HomeKeyWatcher homeWatcher;
    private LayoutInflater layoutInflater;
    private WindowManager.LayoutParams layoutParams;
    private View boostingView;
    private List<AppInfo> apps;
    private int totalCount;
    private TextView countText, percentText;
    // current progress
    private ProgressBar progressBar;
    private ArrayList<ImageView> appIcons = new ArrayList<>();
    // current index of app in list
    private int currentIndex;
    // time out stop service
    private Handler handler;
    /**
     * If no accessibility broadcast arrives within this many milliseconds, timeoutRunnable ends
     * the run.
     */
    private int timeoutMillis = 10000;
    /**
     * On "BROADCAST_BACK", reopens the current app's details screen, finishes the target activity
     * and stops without the done screen. It reads apps and targetActivity, so
     * startAdvancedCleanCache must already have run.
     */
    private BroadcastReceiver backTapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Back tap recognize");
            moveViewDelay = 1400;
            showDoneAd = false;
            sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").putExtra("STATE", "CLOSE_SETTING"));
            startActivity(AccessibilityUtils.appDetailsIntent(apps.get(currentIndex).getPackageName()));
            targetActivity.finish();
            stopSelf();
            handler.removeCallbacks(timeoutRunnable);
        }
    };
    /**
     * Each broadcast means the app at currentIndex is done. With 3 apps: the first broadcast gives
     * index 1, "Cleaning 2/3" and 33%; the second gives index 2, "3/3" and 66%; the third reaches
     * index 3 == size and shows 100%.
     */
    private BroadcastReceiver accessibilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            currentIndex++;
            if (apps.size() == currentIndex) {
                Log.d(TAG, "applications running is empty");
                countText.setText("Cleaning " + totalCount + "/" + totalCount + "...");
                percentText.setText("100");
                setProgressBoosting(100, progressBar);
                sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").putExtra("STATE", "CLOSE_SETTING"));
                cleaning = false;
                handler.removeCallbacks(timeoutRunnable);
                // Ending the service is what shows the done screen (onDestroy).
                stopSelf();
            } else {
                Log.d(TAG, "Perform action detail " + currentIndex + " " + apps.get(currentIndex).getPackageName());
                startActivity(AccessibilityUtils.appDetailsIntent(apps.get(currentIndex).getPackageName()));
                // The float division avoids integer division, which would give 0 until the end;
                // 1/3 becomes 33.33, truncated to 33.
                int percent = (int) ((float) currentIndex / (float) (totalCount) * 100f);
                // Keeps the shown step from exceeding the total.
                if (currentIndex + 1 > totalCount)
                    countText.setText("Cleaning " + totalCount + "/" + totalCount + "...");
                else
                    countText.setText("Cleaning " + (currentIndex + 1) + "/" + totalCount + "...");
                percentText.setText(percent + "");
                setProgressBoosting(percent, progressBar);
                // Removing and re-posting makes the timeout count from this step, not from the
                // start.
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, timeoutMillis);
            }
        }
    };
    /**
     * Ends a run stuck on one app. Unlike the other paths it sends an empty STATE, and it checks
     * targetActivity for null before finishing it.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "stop service in call back time out");
            try{
                Answers.getInstance().logCustom(new CustomEvent("Boost & Clean Advanced").putCustomAttribute("Clean Cache", "Stop service call back time out"));
            }
            catch (Exception e){
                e.printStackTrace();
            }
            showDoneAd = false;
            sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").putExtra("STATE", ""));
            if (targetActivity != null) {
                targetActivity.finish();
            }
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "register service advanced boost");
        registerReceiver(accessibilityReceiver, new IntentFilter("BROADCAST_ACCESSIBILITY"));
        registerReceiver(backTapReceiver, new IntentFilter("BROADCAST_BACK"));

        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Both branches build the same full-screen, non-focusable overlay that is laid out in the
        // screen and pinned to the top.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            layoutParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        else
            layoutParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        layoutParams.gravity = (Gravity.TOP);

        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated once per service instance; startAdvancedCleanCache adds it to the window
        // manager and onDestroy removes it.
        boostingView = layoutInflater.inflate(
                R.layout.service_boosting_advanced, null);

        // The close button finishes the target activity, then stops the service and cancels the
        // timeout 400 ms later. Any failure in finish is only printed.
        boostingView.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "X pressed");
                sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").putExtra("STATE", "CLOSE_SETTING"));
                showDoneAd = false;
                moveViewDelay = 1500;
                try {
                    targetActivity.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                        handler.removeCallbacks(timeoutRunnable);
                    }
                }, 400);
            }
        });
        countText = (TextView) boostingView.findViewById(R.id.txt_boosting_count);
        percentText = (TextView) boostingView.findViewById(R.id.txt_percent_boosting);
        progressBar = (ProgressBar) boostingView.findViewById(R.id.progress_boosting);
        // Six icon slots; startAdvancedCleanCache fills at most this many.
        appIcons.add((ImageView) boostingView.findViewById(R.id.img_app_1));
        appIcons.add((ImageView) boostingView.findViewById(R.id.img_app_2));
        appIcons.add((ImageView) boostingView.findViewById(R.id.img_app_3));
        appIcons.add((ImageView) boostingView.findViewById(R.id.img_app_4));
        appIcons.add((ImageView) boostingView.findViewById(R.id.img_app_5));
        appIcons.add((ImageView) boostingView.findViewById(R.id.img_app_6));

        // Spins the circle image about its centre once every 1200 ms, with no end.
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(1200);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        boostingView.findViewById(R.id.img_circle_boosting).startAnimation(rotate);
        // Shared by the timeout and the step receivers. Because it is created here, onCreate must
        // finish before either receiver or a start uses it.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "destroy service. Time to move view: " + moveViewDelay);
        // Receivers are unregistered first, so no step or back broadcast can run against a
        // stopping service.
        handler.removeCallbacks(timeoutRunnable);
        unregisterReceiver(accessibilityReceiver);
        unregisterReceiver(backTapReceiver);
        if (homeWatcher != null)
            homeWatcher.stopWatch();
        try {
            if (boostingView != null) {

                // Only a normal finish, or an empty list, leaves showDoneAd true.
                if (showDoneAd) {
                    Log.d(TAG, "enter need to show done");
                    Intent doneIntent = new Intent(getApplicationContext(), DoneAdsActivity.class);
                    doneIntent.putExtra(DoneAdsActivity.EXTRA_TOTAL_SIZE_CLEANED, totalCleanSize);
                    targetActivity.startActivity(doneIntent);
                    targetActivity.finish();
                }
                targetActivity = null;
                cleaning = false;
                // Keeps the overlay on screen for moveViewDelay ms after the service ends. A
                // failed removal is only printed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "remove view in service");
                        try {
                            windowManager.removeView(boostingView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, moveViewDelay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }

    /**
     * Animates from the bar's current value to newProgress over 800 ms, slowing near the end;
     * before Honeycomb it sets the value at once.
     */
    public void setProgressBoosting(int newProgress, ProgressBar progBoost) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ObjectAnimator animation = ObjectAnimator.ofInt(progBoost, "progress", newProgress);
            animation.setDuration(800); //in milliseconds
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
        } else {
            progBoost.setProgress(newProgress);
        }
    }

    /**
     * Replaces any earlier watcher. A home press sends "BROADCAST_BACK_TAP", a long press sends
     * "BROADCAST_MULTI_BACK_TAP", and an interrupt stops the run without the done screen.
     */
    public void setUpWatcher() {
        if (homeWatcher != null) homeWatcher.stopWatch();
        homeWatcher = new HomeKeyWatcher(this);
        homeWatcher.setOnHomePressedListener(new HomeKeyWatcher.HomeKeyListener() {
            @Override
            public void onHomeLongPressed() {
                // in multi back tap
                Log.d(TAG, "Long home pressed");
                moveViewDelay = 1400;
                sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").putExtra("STATE", ""));
                sendBroadcast(new Intent().setAction("BROADCAST_MULTI_BACK_TAP"));
            }

            @Override
            public void onHomePressed() {
                // in back tap
                Log.d(TAG, "Home pressed");
                sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").putExtra("STATE", ""));
                sendBroadcast(new Intent().setAction("BROADCAST_BACK_TAP"));
            }

            @Override
            public void onInterruptPressed() {
                showDoneAd = false;
                // need to handle if targetActivity is null
                targetActivity.finish();
                handler.removeCallbacks(timeoutRunnable);
                stopSelf();
            }
        });
        homeWatcher.startWatch();
    }

    /**
     * Precondition: onCreate has run. The flags are set before the UI work, so the watcher and
     * broadcasts see a run in progress.
     */
    public void startAdvancedCleanCache(List<AppInfo> list, Activity activity) {
        targetActivity = activity;
        cleaning = true;
        showDoneAd = true;
        moveViewDelay = 400;
        try{
            Answers.getInstance().logCustom(new CustomEvent("Boost & Clean Advanced").putCustomAttribute("Clean Cache", "Clean single app"));
        }
        catch (Exception e){
            e.printStackTrace();
        }
        setUpWatcher();
        Log.d(TAG, "send intent to start accessibility service");
        startService(new Intent(this, MyAccessibilityService.class));
        sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").putExtra("STATE", "CLEAN_CACHE"));
        //======================UPDATE UI====================
        apps = list;
        for (AppInfo app : apps) {
            totalCleanSize += app.getCleanSize();
        }
        totalCount = apps.size();
        currentIndex = 0;
        // show icons of the first apps
        for (int i = 0; i < totalCount; i++) {
            appIcons.get(i).setVisibility(View.VISIBLE);
            appIcons.get(i).setImageDrawable(FileSizeFormatter.getIconFromPackage(apps.get(i).getPackageName(), this));
            if (i == 5)
                break;
        }
        countText.setText("Cleaning " + (currentIndex + 1) + "/" + totalCount + "...");
        percentText.setText("0");
        setProgressBoosting(0, progressBar);
        Log.d(TAG, "add view in window manager");
        // The overlay is added before the empty check, so an empty list still shows it briefly and
        // then stops with the done screen and a size of 0.
        windowManager.addView(boostingView, layoutParams);
        if (list.size() == 0) {
            // send to accessibility to clear view
            sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").putExtra("STATE", ""));
            stopSelf();
        } else {
            Log.d(TAG, "Perform action detail " + currentIndex + " " + apps.get(currentIndex).getPackageName());
            startActivity(AccessibilityUtils.appDetailsIntent(apps.get(currentIndex).getPackageName()));
            // The first timeout is armed only once the first details screen has been opened.
            handler.postDelayed(timeoutRunnable, timeoutMillis);
        }
    }

    /**
     * Lets a bound client call startAdvancedCleanCache directly on this instance.
     */
    public class ServiceBinder extends Binder {
        public AdvancedCacheService getService() {
            return AdvancedCacheService.this;
        }
    }
}
