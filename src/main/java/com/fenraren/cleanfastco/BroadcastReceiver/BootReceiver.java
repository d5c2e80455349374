/*
 * On any broadcast it receives, it overwrites the stored scan result in the app's private
 * preferences with an empty string, and apply writes it without blocking onReceive.
 */
package com.fenraren.cleanfastco.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenraren.cleanfastco.Constants.AppConstants;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences.Editor editor = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(AppConstants.KEY_SCAN_RESULT,"");
        editor.apply();
    }
}
