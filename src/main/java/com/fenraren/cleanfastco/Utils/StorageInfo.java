package com.fenraren.cleanfastco.Utils;

import android.content.Context;

import com.fenraren.cleanfastco.util.FileSizeFormatter;

import java.io.File;

/**
 * Space of the phone's own storage (the partition holding the app's files) and of a removable SD
 * card (0 when there is none), in bytes.
 */
public class StorageInfo {

    public static long getSystemSpaceTotal(Context context) {
        // This is the size of the whole partition holding the app's files dir, not the app's own
        // share.
        return context.getFilesDir().getTotalSpace();
    }

    public static long getSystemSpaceFree(Context context) {
        // Usable space counts only what this app may write, so it can be less than the partition's
        // free space.
        return context.getFilesDir().getUsableSpace();
    }

    public static long getSDCardTotal(Context context) {
        File root = FileSizeFormatter.getSDCardRoot(context);
        // A null root means no SD card, so both values are 0.
        return root == null ? 0 : root.getTotalSpace();
    }

    public static long getSDCardFree(Context context) {
        File root = FileSizeFormatter.getSDCardRoot(context);
        return root == null ? 0 : root.getUsableSpace();
    }
}
