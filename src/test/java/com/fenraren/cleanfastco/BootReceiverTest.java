/*
 * Checks under Robolectric that a boot-completed broadcast, limited to this app's package, resets
 * the saved scan result. The test seeds the preferences with a size string, broadcasts, and runs
 * the main looper. It then reads the key with a null default, so only a rewritten empty value
 * passes.
 */
package com.fenraren.cleanfastco;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenraren.cleanfastco.BroadcastReceiver.BootReceiver;
import com.fenraren.cleanfastco.Constants.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Test
    public void bootResetsTheSavedScanResult() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(AppConstants.KEY_SCAN_RESULT, "1.2 GB").commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        // The broadcast is delivered through the main looper, so the looper must run before the
        // preference is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("", prefs.getString(AppConstants.KEY_SCAN_RESULT, null));
    }
}
