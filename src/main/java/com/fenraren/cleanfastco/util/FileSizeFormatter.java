package com.fenraren.cleanfastco.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import com.fenraren.cleanfastco.Constants.AppConstants;
import com.fenraren.cleanfastco.R;

import java.io.File;
import java.util.Locale;

/**
 * Sizes as text, the phone's RAM, APK labels and icons, and deleting files (those on the SD card
 * through the tree URI the user granted).
 */
public class FileSizeFormatter {
    /**
     * Sizes of 1024 TB and up stay in TB.
     */
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private static int unitIndex(long size) {
        int index = 0;
        double value = size;
        // Example: 1,572,864 B divides twice, giving index 2, MB. 2048 TB stops at TB as "2048.0
        // TB".
        while (value >= 1024 && index < UNITS.length - 1) {
            value /= 1024;
            index++;
        }
        return index;
    }

    private static double inUnit(long size) {
        return size / Math.pow(1024, unitIndex(size));
    }

    /** The number part of a size in its largest unit, e.g. "1.5" for 1.5 MB. */
    public static String roundFileSize(long size) {
        // Locale.US keeps the decimal point a dot. 0 gives "0.0" and 1023 gives "1023.0".
        return String.format(Locale.US, "%.1f", inUnit(size));
    }

    /** The unit that roundFileSize counts in. */
    public static String computeFileSizeUnit(long size) {
        return UNITS[unitIndex(size)];
    }

    public static String convertFileSize(long size) {
        return roundFileSize(size) + " " + computeFileSizeUnit(size);
    }

    /** Like convertFileSize, without the decimal from 10 units on: "3.4 GB", "12 GB". */
    public static String convertFileSizeInReduceUnit(long size) {
        double value = inUnit(size);
        // The unit comes from the bytes, before rounding. So 1023.6 KB shows "1024 KB", and 9.96
        // shows "10.0".
        String number = value >= 10 ? String.valueOf(Math.round(value)) : String.format(Locale.US, "%.1f", value);
        return number + " " + computeFileSizeUnit(size);
    }

    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    public static long getFreeRAM(Context context) {
        return memoryInfo(context).availMem;
    }

    public static long getTotalRAM(Context context) {
        return memoryInfo(context).totalMem;
    }

    /** The label of the app inside an APK file, or the file's name when it can't be read. */
    public static String getApkAppName(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null || info.applicationInfo == null) return new File(path).getName();
        // The archive isn't installed, so its label resources are found only once the source paths
        // point at the file.
        info.applicationInfo.sourceDir = path;
        info.applicationInfo.publicSourceDir = path;
        return info.applicationInfo.loadLabel(pm).toString();
    }

    /** The icon of an installed app, or of an APK file at that path, else the app's own icon. */
    public static Drawable getIconFromPackage(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // The installed package is tried first; the name is read as an APK path only when no
            // package has it.
            return pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            PackageInfo info = pm.getPackageArchiveInfo(packageName, 0);
            if (info != null && info.applicationInfo != null) {
                ApplicationInfo app = info.applicationInfo;
                app.sourceDir = packageName;
                app.publicSourceDir = packageName;
                return app.loadIcon(pm);
            }
        }
        return context.getResources().getDrawable(R.mipmap.ic_launcher);
    }

    /** The root folder of a removable SD card, or null when there is none. */
    public static File getSDCardRoot(Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        // Entry 0 is the primary storage, and an unmounted volume's entry is null. The first later
        // one found is used.
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null) {
                String path = dirs[i].getAbsolutePath();
                // Cut before "/Android/data": "/storage/X/Android/data/pkg/files" gives
                // "/storage/X".
                int cut = path.indexOf("/Android/data");
                return new File(cut > 0 ? path.substring(0, cut) : path);
            }
        }
        return null;
    }

    /**
     * Deletes a file or an empty folder. A file on the SD card is deleted through the saved tree
     * URI, since apps can't write there directly.
     */
    public static boolean deleteFile(File file, Context context) {
        File sdRoot = getSDCardRoot(context);
        String treeUri = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(AppConstants.KEY_TREE_URI, null);
        // The trailing "/" stops a sibling such as "/storage/X2" matching "/storage/X". Without a
        // saved tree URI, SD card files fall through to File.delete.
        if (sdRoot != null && treeUri != null && file.getAbsolutePath().startsWith(sdRoot.getAbsolutePath() + "/")) {
            DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
            String relative = file.getAbsolutePath().substring(sdRoot.getAbsolutePath().length() + 1);
            for (String part : relative.split("/")) {
                // Walks down the granted tree one name at a time. A missing part gives null, and
                // so false.
                document = document == null ? null : document.findFile(part);
            }
            return document != null && document.delete();
        }
        return file.delete();
    }
}
