/*
 * Builds a title-less dialog that the user can leave only through OK, which closes it and also
 * finishes the activity that passed itself in.
 */
package com.fenraren.cleanfastco.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.fenraren.cleanfastco.R;

/**
 * Tells that the scan found no duplicate files; OK leaves the screen that scanned.
 */
public class NoDuplicateDialog {
    private Dialog dialog;

    public NoDuplicateDialog(final Activity activity) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so neither Back nor a touch outside can close the dialog without also
        // finishing the activity.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_no_duplicate);
        dialog.findViewById(R.id.btn_no_duplicate_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first keeps the dialog's window from outliving the finished activity.
                dismiss();
                activity.finish();
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
