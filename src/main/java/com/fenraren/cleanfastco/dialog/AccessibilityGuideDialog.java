package com.fenraren.cleanfastco.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;

import com.fenraren.cleanfastco.R;

/**
 * The steps to turn this app's accessibility service on, shown while the user is sent to the
 * system's accessibility settings.
 */
public class AccessibilityGuideDialog {
    private Dialog dialog;

    public AccessibilityGuideDialog(Activity activity) {
        // The app name goes into the steps so they name the entry to look for. A null button
        // listener just closes the dialog.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.accessibility_guide_title)
                .setMessage(activity.getString(R.string.accessibility_guide_steps, activity.getString(R.string.app_name)))
                .setPositiveButton(R.string.btn_got_it, null)
                .create();
    }

    public void show() {
        dialog.show();
    }
}
