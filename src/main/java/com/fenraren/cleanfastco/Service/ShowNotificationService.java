/*
 * Shows or hides the booster notification by broadcasting to ShowNotificationBroadcastReceiver,
 * and runs a boost when started with ACTION_BOOST. A start with any other action re-sends the show
 * broadcast, and so does the null intent of a sticky restart. onDestroy sends the hide broadcast.
 * The boost path sends no broadcast, so the notification stays as it was.
 */
package com.fenraren.cleanfastco.Service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.fenraren.cleanfastco.Activity.DoneActivity;
import com.fenraren.cleanfastco.BroadcastReceiver.ShowNotificationBroadcastReceiver;
import com.fenraren.cleanfastco.Constants.AppConstants;
import com.fenraren.cleanfastco.Object.AppInfo;

/**
 * While it runs the booster notification shows; stopping it cancels the notification. The
 * notification's tap starts it with ACTION_BOOST.
 */
public class ShowNotificationService extends Service {
    public static final String ACTION_BOOST = "com.fenraren.cleanfastco.ACTION_BOOST";
    private static final String TAG = "ShowNotificationService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting this sticky service, and it is treated as
        // a request to show.
        if (intent != null && ACTION_BOOST.equals(intent.getAction()))
            boost();
        else
            showNotification(true);
        return START_STICKY;
    }

    /** Kills the other apps' background processes, as the boost screen does, then shows done. */
    private void boost() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (AppInfo app : CleanerMemoryService.getRunningApps(this)) {
            Log.d(TAG, "killing " + app.getPackageName());
            activityManager.killBackgroundProcesses(app.getPackageName());
        }
        // Records when this boost ran under KEY_LAST_BOOST_TIME, in milliseconds since the epoch;
        // apply writes the value in the background.
        getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(AppConstants.KEY_LAST_BOOST_TIME, System.currentTimeMillis()).apply();
        // A Service context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required to start an
        // activity from here.
        startActivity(new Intent(this, DoneActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onDestroy() {
        showNotification(false);
        super.onDestroy();
    }

    private void showNotification(boolean show) {
        Log.d(TAG, "booster notification shown: " + show);
        sendBroadcast(new Intent(this, ShowNotificationBroadcastReceiver.class)
                .putExtra(ShowNotificationBroadcastReceiver.BOOSTER_NOTIFICATION_EXTRA, show));
    }
}
