/*
 * When its broadcast arrives, it posts a reminder notification built for BOOSTER_NOTIFICATION_ID,
 * unless the clean-reminder preference has been turned off.
 */
package com.fenraren.cleanfastco.BroadcastReceiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenraren.cleanfastco.Notification.ReminderNotificationBuilder;
import com.fenraren.cleanfastco.Constants.AppConstants;

public class NotificationBoosterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        // A missing preference counts as true, so reminders are shown until they are disabled.
        // Posting under the same id replaces an earlier reminder rather than stacking a new one.
        if(prefs.getBoolean(AppConstants.PREF_CLEAN_REMINDER, true)){
        	ReminderNotificationBuilder builder = new ReminderNotificationBuilder(context,AppConstants.BOOSTER_NOTIFICATION_ID);
        	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(AppConstants.BOOSTER_NOTIFICATION_ID, builder.build());
        }
    }
}
