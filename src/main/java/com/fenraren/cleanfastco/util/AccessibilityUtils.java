package com.fenraren.cleanfastco.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.fenraren.cleanfastco.Constants.AppConstants;
import com.fenraren.cleanfastco.Service.MyAccessibilityService;

/**
 * Checks on services, permissions and the SD card, and the screens of the system's settings
 * that the advanced runs open.
 */
public class AccessibilityUtils {
    /**
     * The screen's onActivityResult matches the tree picker's result by this code.
     */
    public static final int REQUEST_SD_CARD_TREE = 42;

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on the list. A match is by class name only, in any
        // package.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Asks for the storage permission; when it is already granted, goes on to the SD card. */
    public static void checkPermissionStorage(Activity activity, int requestCode) {
        // Below M the permission is granted at install, so the flow goes straight on to the SD
        // card.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When asking, the SD card step is not taken here.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            checkTheSDCardPath(activity);
        }
    }

    /**
     * With an SD card and no saved tree URI, asks the user to pick the card's root; the screen's
     * onActivityResult saves what was granted.
     */
    public static void checkTheSDCardPath(Activity activity) {
        // The document tree picker exists only from Lollipop on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || FileSizeFormatter.getSDCardRoot(activity) == null)
            return;
        // A saved tree URI means the user has already granted it, so the picker opens only once.
        if (activity.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).contains(AppConstants.KEY_TREE_URI))
            return;
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_SD_CARD_TREE);
    }

    /** True when the user has turned this app's accessibility service on in the system's settings. */
    public static boolean isAccessibilitySettingsOn(Context context) {
        // With accessibility switched off as a whole, this is false even if the service is still
        // listed.
        if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1)
            return false;
        String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        ComponentName service = new ComponentName(context, MyAccessibilityService.class);
        if (services != null) {
            // The setting is a colon-separated list of flattened component names. Comparing them
            // as ComponentName matches both the short and the full class form. A malformed entry
            // gives null, which never matches.
            for (String name : services.split(":")) {
                if (service.equals(ComponentName.unflattenFromString(name))) return true;
            }
        }
        return false;
    }

    /** Whether this phone's Settings app has the clear-cache control the powerful clean presses. */
    public static boolean canFindStringCacheInSetting(Context context) {
        return MyAccessibilityService.settingsLabel(context, MyAccessibilityService.LABEL_CLEAR_CACHE) != null;
    }

    /** Whether this phone's Settings app has the force-stop control the advanced boost presses. */
    public static boolean canFindStringBoostInSetting(Context context) {
        return MyAccessibilityService.settingsLabel(context, MyAccessibilityService.LABEL_FORCE_STOP) != null;
    }

    /** Opens the Settings screen of one app, in a task of its own, from a service as well. */
    public static Intent appDetailsIntent(String packageName) {
        // NEW_TASK lets a service start it. CLEAR_TASK starts the screen in a cleared task.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    public static float convertDpToPixel(float dp, Context context) {
        // 160 dpi is the baseline: 8 dp at 480 dpi gives 24 px.
        return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
    }
}
