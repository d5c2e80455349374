/*
 * Static helpers that an activity calls; each one either shows an AlertDialog or starts an outside
 * activity. The rate state and the language go into the app's SharedPreferences under PREFS_NAME,
 * written with commit so the value is on disk before the call returns. Every activity start here
 * is wrapped so that a missing handler ends in a short toast rather than a crash.
 */
package com.fenraren.cleanfastco.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.fenraren.cleanfastco.Constants.AppConstants;
import com.fenraren.cleanfastco.R;

/**
 * The rate dialog, the language choice, feedback by email and the store pages.
 */
public class AppRater {
    private static final String TAG = "AppRater";

    public static void showRateDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The store opens first, and the state is saved even if neither the store
                        // nor a browser could open.
                        rateUs(activity);
                        // 3 marks the rating as done, as DoneAdsActivity's rate button does.
                        activity.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                                .putInt(AppConstants.KEY_RATE_STATE, 3).commit();
                    }
                })
                .setNegativeButton(R.string.rate_later, null)
                .show();
    }

    /**
     * Device language, English or Vietnamese, saved as "0", "1" or "2"; MainActivity applies it
     * when the app next starts.
     */
    public static void showLanguageDialog(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        // The stored string also serves as the list index, defaulting to "0" for the device
        // language; a non-numeric stored value would make parseInt throw.
        int current = Integer.parseInt(prefs.getString(AppConstants.PREF_LANGUAGE, "0"));
        // The two languages are written in their own language, so they stay readable whatever
        // language is active.
        String[] languages = {activity.getString(R.string.language_device), "English", "Tiếng Việt"};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.nav_language)
                .setSingleChoiceItems(languages, current, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "language chosen " + which);
                        // which is the tapped index, from 0 to 2, saved as text to match how it is
                        // read back above.
                        prefs.edit().putString(AppConstants.PREF_LANGUAGE, String.valueOf(which)).commit();
                        Toast.makeText(activity, R.string.language_next_start, Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static void feedback(Activity activity) {
        // Only email apps handle ACTION_SENDTO with a mailto URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_app_to_open, Toast.LENGTH_SHORT).show();
        }
    }

    public static void rateUs(Activity activity) {
        String id = activity.getPackageName();
        openStore(activity, "market://details?id=" + id, "https://play.google.com/store/apps/details?id=" + id);
    }

    public static void moreApp(Activity activity) {
        // Encoded so that spaces and other special characters in the developer name are safe
        // inside the query.
        String developer = Uri.encode(activity.getString(R.string.developer_name));
        openStore(activity, "market://search?q=pub:" + developer, "https://play.google.com/store/apps/developer?id=" + developer);
    }

    /** The store app's page, or the same page in a browser when no store app is installed. */
    private static void openStore(Activity activity, String marketUri, String webUri) {
        try {
            // Only ActivityNotFoundException is caught, and each fallback has its own try.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(activity, R.string.no_app_to_open, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
