package com.fenraren.cleanfastco.Notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fenraren.cleanfastco.R;
import com.fenraren.cleanfastco.Service.ShowNotificationService;

/**
 * The lasting booster notification: a tap reaches ShowNotificationService, which boosts and shows
 * the done screen.
 */
public class BoosterNotificationBuilder {
    static final String CHANNEL_ID = "cleanfastco";
    public static final int PENDING_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    private Context context;

    public BoosterNotificationBuilder(Context context) {
        this.context = context;
    }

    public Notification build() {
        Intent intent = new Intent(context, ShowNotificationService.class).setAction(ShowNotificationService.ACTION_BOOST);
        return newBuilder(context)
                .setContentTitle(context.getString(R.string.booster_title))
                .setContentText(context.getString(R.string.booster_text))
                .setContentIntent(PendingIntent.getService(context, 0, intent, PENDING_FLAGS))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    /** A builder on the app's channel, which API 26 and later need and which is made here. */
    static Notification.Builder newBuilder(Context context) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(R.drawable.ic_notification);
    }
}
