/*
 * Builds a reminder notification that cancels itself when tapped. The one id decides the target
 * screen, the title and text strings, and the PendingIntent request code. The builder with the app
 * icon comes from BoosterNotificationBuilder.newBuilder.
 */
package com.fenraren.cleanfastco.Notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fenraren.cleanfastco.Activity.ChooseScanningBoostActivity;
import com.fenraren.cleanfastco.Activity.ScanningJunkActivity;
import com.fenraren.cleanfastco.Constants.AppConstants;
import com.fenraren.cleanfastco.R;

/**
 * The clean reminder (CLEAN_NOTIFICATION_ID, opens the junk scan) or the boost reminder (any
 * other id, opens the boost screen).
 */
public class ReminderNotificationBuilder {
    private Context context;
    private int id;

    public ReminderNotificationBuilder(Context context, int id) {
        this.context = context;
        this.id = id;
    }

    public Notification build() {
        boolean clean = id == AppConstants.CLEAN_NOTIFICATION_ID;
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a notification,
        // outside any task of the app.
        Intent intent = new Intent(context, clean ? ScanningJunkActivity.class : ChooseScanningBoostActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return BoosterNotificationBuilder.newBuilder(context)
                .setContentTitle(context.getString(clean ? R.string.reminder_clean_title : R.string.reminder_boost_title))
                .setContentText(context.getString(clean ? R.string.reminder_clean_text : R.string.reminder_boost_text))
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build();
    }
}
