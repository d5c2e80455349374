/*
 * Builds the ongoing booster notification. Tapping it starts ShowNotificationService with
 * ACTION_BOOST instead of opening an activity. The static newBuilder is shared with
 * ReminderNotificationBuilder, so both kinds of notification carry the same small icon.
 */
package com.fenraren.cleanfastco.Notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fenraren.cleanfastco.R;
import com.fenraren.cleanfastco.Service.ShowNotificationService;

/**
 * The lasting booster notification: a tap reaches ShowNotificationService, which boosts and shows
 * the done screen.
 */
public class BoosterNotificationBuilder {
    private Context context;

    public BoosterNotificationBuilder(Context context) {
        this.context = context;
    }

    public Notification build() {
        Intent intent = new Intent(context, ShowNotificationService.class).setAction(ShowNotificationService.ACTION_BOOST);
        // Request code 0 with FLAG_UPDATE_CURRENT means each rebuild reuses the same PendingIntent
        // and refreshes it. Ongoing stops the user swiping the notification away, and
        // only-alert-once keeps later updates silent.
        return newBuilder(context)
                .setContentTitle(context.getString(R.string.booster_title))
                .setContentText(context.getString(R.string.booster_text))
                .setContentIntent(PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    /** A builder with the app's notification icon. */
    static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context).setSmallIcon(R.drawable.ic_notification);
    }
}
