/*
 * Schedules two repeating reminder broadcasts when started and cancels them when destroyed.
 * onStartCommand and onDestroy both build their PendingIntents through reminder, so the intent
 * that is cancelled matches the one that was scheduled. Each intent targets a different receiver
 * class, so the two stay distinct alarms even though both use request code 0.
 */
package com.fenraren.cleanfastco.Service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.fenraren.cleanfastco.BroadcastReceiver.NotificationBoosterReceiver;
import com.fenraren.cleanfastco.BroadcastReceiver.NotificationCleanReceiver;

/**
 * While it runs, alarms remind the user to clean (daily) and to boost (twice a day); stopping it
 * cancels them.
 */
public class ReminderService extends Service {
    private static final String TAG = "ReminderService";
    private static final long CLEAN_REMINDER_INTERVAL = AlarmManager.INTERVAL_DAY;
    private static final long BOOST_REMINDER_INTERVAL = AlarmManager.INTERVAL_HALF_DAY;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "scheduling the reminders");
        schedule(reminder(NotificationCleanReceiver.class), CLEAN_REMINDER_INTERVAL);
        schedule(reminder(NotificationBoosterReceiver.class), BOOST_REMINDER_INTERVAL);
        // START_STICKY lets the system restart the service after killing it, which runs
        // onStartCommand again and schedules the alarms anew.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "cancelling the reminders");
        alarmManager().cancel(reminder(NotificationCleanReceiver.class));
        alarmManager().cancel(reminder(NotificationBoosterReceiver.class));
        super.onDestroy();
    }

    private void schedule(PendingIntent reminder, long interval) {
        // RTC does not wake the device, and the first alarm comes one interval from now. For
        // example, if the service starts at 08:00, the clean reminder first fires around 08:00 the
        // next day and the boost one around 20:00. Setting an alarm for an intent that is already
        // set replaces the old alarm, so each start pushes both reminders back.
        alarmManager().setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, reminder);
    }

    private PendingIntent reminder(Class<?> receiver) {
        return PendingIntent.getBroadcast(this, 0, new Intent(this, receiver), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }
}
