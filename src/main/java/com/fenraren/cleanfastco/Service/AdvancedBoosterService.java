/*
 * Runs the advanced boost as a bound service driven by broadcasts. startAdvancedBoost keeps the
 * apps and the calling activity and starts MyAccessibilityService, sending it FORCE_STOP. It
 * covers the screen with the overlay and opens the first app's details screen under a ten-second
 * timeout. Each BROADCAST_ACCESSIBILITY advances currentIndex and opens the next app, restarting
 * the timeout. After the last app the service stops itself, and onDestroy launches DoneAdsActivity
 * with the summed sizes. The static flags are reset on each start, and end() is the shared exit
 * for the close button, the back signal, the timeout and an interrupt.
 */
package com.fenraren.cleanfastco.Service;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import com.fenraren.cleanfastco.util.AccessibilityUtils;
import com.fenraren.cleanfastco.util.FileSizeFormatter;
import com.fenraren.cleanfastco.watcher.HomeKeyWatcher;

import java.util.ArrayList;

/**
 * The advanced boost: under the same overlay as AdvancedCacheService it opens each chosen app's
 * details screen in turn, MyAccessibilityService presses force stop there and answers with
 * BROADCAST_ACCESSIBILITY, which opens the next app; after the last one the done screen shows.
 * Back, home, the close button and a timeout per app end the run without it.
 */
public class AdvancedBoosterService extends Service {
    private static final String TAG = "AdvancedBoosterService";
    /**
     * This is the wait for an answer, in milliseconds, and it restarts each time an app's details
     * screen opens.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * The overlay has six icon slots. Only the first six apps of a longer list get icons, but
     * every app in the list is still stopped.
     */
    private static final int[] ICON_IDS = {R.id.img_app_1, R.id.img_app_2, R.id.img_app_3,
            R.id.img_app_4, R.id.img_app_5, R.id.img_app_6};
    /** True from the start of a boost until its last app is stopped or the service ends. */
    public static boolean boosting = false;
    /** Whether ending this service shows the done screen; every early end clears it. */
    public static boolean showDoneAds = true;
    /** True while this service exists: the boost screen keeps it while a boost may be waiting. */
    static boolean created = false;
    private IBinder binder = new LocalBinder();
    private WindowManager windowManager;
    private View overlay;
    private boolean overlayAdded = false;
    private TextView countText, percentText;
    private ProgressBar progressBar;
    private HomeKeyWatcher homeWatcher;
    /**
     * This is the screen that started the boost. It is used to launch the done screen and is
     * finished at the end, then cleared in onDestroy.
     */
    private Activity targetActivity;
    private ArrayList<AppInfo> apps = new ArrayList<>();
    private int currentIndex;
    /**
     * This is the sum of every chosen app's clean size, handed to the done screen as the total
     * cleaned.
     */
    private long totalBoostSize;
    // how long the overlay stays after the service ends
    private int removeViewDelay = 400;
    /**
     * The handler is created with the service on the main thread, so the timeout also runs there.
     */
    private Handler handler = new Handler();
    private Runnable timeout = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "no answer from the accessibility service in time");
            // The current delay is kept, so an earlier long press of home still lengthens the
            // overlay's stay to 1400 ms.
            end("", removeViewDelay);
        }
    };
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before a run starts or after it ends are ignored.
            if (!boosting) return;
            if (intent.getAction().equals("BROADCAST_BACK")) {
                // the user came back to the boost screen: stop, and back out of Settings
                end("CLOSE_SETTING", 1400);
                // currentIndex has not moved yet, so this reopens the screen of the app that was
                // being stopped.
                startActivity(AccessibilityUtils.appDetailsIntent(apps.get(currentIndex).getPackageName()));
            } else if (++currentIndex < apps.size()) {
                openCurrentApp();
            } else {
                Log.d(TAG, "every app stopped");
                // currentIndex now equals apps.size(), so the bar reaches 100%.
                showProgress(currentIndex);
                // showDoneAds stays true on this path, so the onDestroy that stopSelf triggers
                // shows the done screen.
                changeState("CLOSE_SETTING");
                boosting = false;
                handler.removeCallbacks(timeout);
                stopSelf();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to restart the service if its process is killed; no boost
        // state is kept across that.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This lets other classes see that an instance exists; onDestroy clears it.
        created = true;
        // One receiver handles both the per-app answers and the back signal, and onDestroy
        // unregisters it.
        MyAccessibilityService.listen(this, receiver, "BROADCAST_ACCESSIBILITY", "BROADCAST_BACK");
        windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        // The overlay is inflated once with no parent. addViewInWindowManager attaches it when a
        // boost starts, and onDestroy removes it after removeViewDelay.
        overlay = LayoutInflater.from(this).inflate(R.layout.service_boosting_advanced, null);
        countText = (TextView) overlay.findViewById(R.id.txt_boosting_count);
        percentText = (TextView) overlay.findViewById(R.id.txt_percent_boosting);
        progressBar = (ProgressBar) overlay.findViewById(R.id.progress_boosting);
        overlay.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "close pressed");
                // With 1500 ms, the overlay stays for 1.5 s after the service stops.
                end("CLOSE_SETTING", 1500);
            }
        });
        Animation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setInterpolator(new LinearInterpolator());
        spin.setDuration(1200);
        spin.setRepeatCount(Animation.INFINITE);
        overlay.findViewById(R.id.img_circle_boosting).startAnimation(spin);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "destroy, done screen " + showDoneAds);
        created = false;
        // The timeout must not fire after the service is gone.
        handler.removeCallbacks(timeout);
        unregisterReceiver(receiver);
        if (homeWatcher != null) homeWatcher.stopWatch();
        // The done screen appears only if showDoneAds is still true, as after the last app or an
        // empty list, and a boost has set targetActivity. It is launched from that activity, which
        // is then finished.
        if (showDoneAds && targetActivity != null) {
            targetActivity.startActivity(new Intent(getApplicationContext(), DoneAdsActivity.class)
                    .putExtra(DoneAdsActivity.EXTRA_TOTAL_SIZE_CLEANED, totalBoostSize));
            targetActivity.finish();
        }
        targetActivity = null;
        // This is reset here too, so a service destroyed in the middle of a run leaves the static
        // flag false.
        boosting = false;
        if (overlayAdded) {
            // Removal is delayed by removeViewDelay, so the overlay keeps covering the screen for
            // that long after the service ends.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    windowManager.removeView(overlay);
                }
            }, removeViewDelay);
        }
        super.onDestroy();
    }

    /** Puts the overlay over the screen, once. */
    public void addViewInWindowManager() {
        // This guard stops a second boost in the same service from adding the overlay again, which
        // WindowManager rejects for a view that is already attached.
        if (overlayAdded) return;
        // The overlay is full-screen and laid out over the whole display. It is not focusable, so
        // keys and focus go to the window below, and TYPE_SYSTEM_ERROR places it above other apps.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        windowManager.addView(overlay, params);
        overlayAdded = true;
    }

    /** Force-stops list's apps in order; activity is finished when the run ends. */
    public void startAdvancedBoost(ArrayList<AppInfo> list, Activity activity) {
        // Every per-run field and both static flags are reset, so a service reused for a second
        // boost starts clean.
        targetActivity = activity;
        apps = list;
        currentIndex = 0;
        totalBoostSize = 0;
        for (AppInfo app : list) totalBoostSize += app.getCleanSize();
        boosting = true;
        showDoneAds = true;
        removeViewDelay = 400;
        // watchHomeKey stops and replaces any watcher left from an earlier run.
        watchHomeKey();
        // The accessibility service is started before the FORCE_STOP state is broadcast to it.
        startService(new Intent(this, MyAccessibilityService.class));
        changeState(MyAccessibilityService.FORCE_STOP);
        // For example, with a list of two, slots 1 and 2 show icons and slots 3 to 6 are hidden.
        for (int i = 0; i < ICON_IDS.length; i++) {
            ImageView icon = (ImageView) overlay.findViewById(ICON_IDS[i]);
            icon.setVisibility(i < list.size() ? View.VISIBLE : View.GONE);
            if (i < list.size())
                icon.setImageDrawable(FileSizeFormatter.getIconFromPackage(list.get(i).getPackageName(), this));
        }
        addViewInWindowManager();
        // An empty list stops at once with showDoneAds still true, so the done screen shows 0
        // cleaned. showProgress, which divides by the list size, is never reached.
        if (list.isEmpty()) {
            changeState("");
            stopSelf();
        } else {
            openCurrentApp();
        }
    }

    private void openCurrentApp() {
        Log.d(TAG, "open details " + currentIndex + " " + apps.get(currentIndex).getPackageName());
        startActivity(AccessibilityUtils.appDetailsIntent(apps.get(currentIndex).getPackageName()));
        showProgress(currentIndex);
        // the wait is counted for each app
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, TIMEOUT_MILLIS);
    }

    /** Shows done of the apps as stopped. */
    private void showProgress(int done) {
        // The precondition is a non-empty list. For example, 2 of 5 done gives 40%, and the count
        // shows the app in progress, done + 1, capped at the total, so the finish shows 5 of 5.
        int percent = done * 100 / apps.size();
        countText.setText(getString(R.string.boosting_count, Math.min(done + 1, apps.size()), apps.size()));
        percentText.setText(String.valueOf(percent));
        // The bar animates from its current progress to the new value over 800 ms, slowing near
        // the end.
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", percent);
        animation.setDuration(800);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    private void changeState(String state) {
        // The state travels in the STATE extra of BROADCAST_CHANGE_STATE to the accessibility
        // service.
        sendBroadcast(new Intent("BROADCAST_CHANGE_STATE").putExtra("STATE", state));
    }

    /** Ends the run without the done screen; state is what MyAccessibilityService does next. */
    private void end(String state, int overlayDelay) {
        // This is cleared first so the onDestroy that stopSelf triggers skips the done screen.
        showDoneAds = false;
        removeViewDelay = overlayDelay;
        changeState(state);
        if (targetActivity != null) targetActivity.finish();
        handler.removeCallbacks(timeout);
        stopSelf();
    }

    /** Home leaves Settings (one back, or two after the recent apps); the timeout then ends the run. */
    private void watchHomeKey() {
        if (homeWatcher != null) homeWatcher.stopWatch();
        homeWatcher = new HomeKeyWatcher(this);
        homeWatcher.setOnHomePressedListener(new HomeKeyWatcher.HomeKeyListener() {
            @Override
            public void onHomePressed() {
                Log.d(TAG, "home pressed");
                // The run is not ended here; if no answer follows, the per-app timeout ends it.
                changeState("");
                sendBroadcast(new Intent("BROADCAST_BACK_TAP"));
            }

            @Override
            public void onHomeLongPressed() {
                Log.d(TAG, "home long pressed");
                // This is raised so that when the timeout later ends the run, the overlay stays
                // 1400 ms instead of 400.
                removeViewDelay = 1400;
                changeState("");
                sendBroadcast(new Intent("BROADCAST_MULTI_BACK_TAP"));
            }

            @Override
            public void onInterruptPressed() {
                // An interrupt ends the run at once, keeping whatever overlay delay is currently
                // set.
                end("", removeViewDelay);
            }
        });
        homeWatcher.startWatch();
    }

    /**
     * onBind returns this binder, so a client in the same process can get the service and call
     * startAdvancedBoost on it directly.
     */
    public class LocalBinder extends Binder {
        public AdvancedBoosterService getService() {
            return AdvancedBoosterService.this;
        }
    }
}
