/*
 * Shows or removes the booster notification according to a boolean extra on the incoming intent.
 * True posts a BoosterNotificationBuilder notification under SHOW_BOOSTER_NOTIFICATION_ID, and
 * anything else cancels that id.
 */
package com.fenraren.cleanfastco.BroadcastReceiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenraren.cleanfastco.Notification.BoosterNotificationBuilder;
import com.fenraren.cleanfastco.Constants.AppConstants;

public class ShowNotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * Key of the boolean extra that senders set; an intent without it is read as false and so
     * hides the notification.
     */
    public static String BOOSTER_NOTIFICATION_EXTRA = "BOOSTER NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean showNotification = intent.getBooleanExtra(BOOSTER_NOTIFICATION_EXTRA, false);
        if(showNotification){
            Log.d("ShowNotification", "Showing notification");
            BoosterNotificationBuilder boosterNotificationBuilder = new BoosterNotificationBuilder(context);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Reposting under the same id replaces a notification already shown, so repeated true
            // broadcasts do not stack.
            notificationManager.notify(AppConstants.SHOW_BOOSTER_NOTIFICATION_ID, boosterNotificationBuilder.build());
        }else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(AppConstants.SHOW_BOOSTER_NOTIFICATION_ID);
        }
    }
}
