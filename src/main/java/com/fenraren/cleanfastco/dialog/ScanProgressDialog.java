/*
 * Wraps a title-less, non-cancelable dialog with a rotating image. show starts the spin,
 * stopRotateWaiting halts it while the dialog stays up, and dismiss closes the dialog.
 */
package com.fenraren.cleanfastco.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.fenraren.cleanfastco.R;

/**
 * Shown while a scan runs: a turning hand over a ring, until stopRotateWaiting.
 */
public class ScanProgressDialog {
    private Dialog dialog;
    private ImageView rotateImage;

    public ScanProgressDialog(Activity activity) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_scan_progress);
        rotateImage = (ImageView) dialog.findViewById(R.id.img_scan_rotate);
    }

    public void show() {
        dialog.show();
        // Pivots of 0.5 relative to the image turn it about its centre. It makes one full turn per
        // 1000 ms and repeats forever; the linear interpolator keeps the speed even, so there is
        // no easing at the end of each turn.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        rotateImage.startAnimation(rotate);
    }

    public void stopRotateWaiting() {
        rotateImage.clearAnimation();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
