package com.fenraren.cleanfastco.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenraren.cleanfastco.Object.AppInfo;
import com.fenraren.cleanfastco.Object.AppScanGroup;
import com.fenraren.cleanfastco.R;
import com.fenraren.cleanfastco.util.FileSizeFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared by the scan screens: icons of the rows, sizes suggested and chosen, checking rows and
 * groups, the clean button and the cleaning progress.
 */
public class CleanUtils {

    /** Gives every row of the group the icon of its app (or of its APK file) and returns the rows. */
    public static ArrayList<AppInfo> setIconToApps(Context context, AppScanGroup group) {
        ArrayList<AppInfo> apps = group.getAppScans();
        for (AppInfo app : apps) {
            // Rows of kind 5 keep the icon they already have; every other row gets one looked up
            // by its package name, or by the APK path stored there.
            if (app.getAppScanKind() != 5)
                app.setIcon(FileSizeFormatter.getIconFromPackage(app.getPackageName(), context));
        }
        return apps;
    }

    /** One row standing for all the empty folders, always present, checked. */
    public static ArrayList<AppInfo> setIconToEmptyFolder(Context context, ArrayList<AppInfo> emptyFolders) {
        // The folder count fills the row's name, which is also passed as its package name.
        String name = context.getString(R.string.junk_empty_folder_row, emptyFolders.size());
        // The size counts only the checked folders, so with none checked the row shows 0.
        AppInfo row = new AppInfo(name, computeListSizeClean(emptyFolders), name, 2);
        row.setIcon(context.getResources().getDrawable(R.mipmap.ic_folder));
        ArrayList<AppInfo> rows = new ArrayList<>();
        rows.add(row);
        return rows;
    }

    /** Hides the clean button while the list scrolls down and shows it again when it scrolls up. */
    public static void setCleanBtnBehaviorWhenScroll(RecyclerView recyclerView, final Activity activity) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                View button = activity.findViewById(R.id.frame_btn_clean);
                // A GONE button belongs to a screen that is cleaning: leave it alone.
                if (dy > 0 && button.getVisibility() == View.VISIBLE) {
                    // On hiding, the animation starts before the view turns INVISIBLE, and
                    // INVISIBLE keeps the button hidden once it ends.
                    button.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.btn_clean_hide));
                    button.setVisibility(View.INVISIBLE);
                } else if (dy < 0 && button.getVisibility() == View.INVISIBLE) {
                    // On showing, the view is made VISIBLE first so the show animation is drawn
                    // from its first frame.
                    button.setVisibility(View.VISIBLE);
                    button.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.btn_clean_show));
                }
            }
        });
    }

    /** Everything the scan found: the sum of the groups' sizes. */
    public static long computeSizeCleanSuggested(List<AppScanGroup> groups) {
        long size = 0;
        // Summed as long; with no groups the total is 0.
        for (AppScanGroup group : groups) size += group.getCleanKindSize();
        return size;
    }

    /**
     * Order doesn't change the sum. A null group throws when its size is read.
     */
    public static long computeSizeCleanSuggested(AppScanGroup cache, AppScanGroup emptyFolder, AppScanGroup apk) {
        List<AppScanGroup> groups = new ArrayList<>();
        groups.add(cache);
        groups.add(emptyFolder);
        groups.add(apk);
        return computeSizeCleanSuggested(groups);
    }

    /** The size of the checked rows. */
    public static long computeListSizeClean(List<AppInfo> apps) {
        long size = 0;
        for (AppInfo app : apps) {
            // Unchecked rows add nothing, so an empty or fully unchecked list gives 0.
            if (app.isClean()) size += app.getCleanSize();
        }
        return size;
    }

    /**
     * The group flag is set only once every row is checked. Otherwise it is left as it was, which
     * is false after any uncheck. An index out of range throws.
     */
    public static void checkItem(ArrayList<AppInfo> apps, int index, AppScanGroup group) {
        apps.get(index).setClean(true);
        for (AppInfo app : apps) {
            if (!app.isClean()) return;
        }
        group.setCleanAll(true);
    }

    public static void unCheckItem(ArrayList<AppInfo> apps, int index, AppScanGroup group, Context context) {
        uncheck(apps, index, group, context, R.string.junk_toast_kept);
    }

    public static void uncheckItemBoost(ArrayList<AppInfo> apps, int index, AppScanGroup group, Context context) {
        uncheck(apps, index, group, context, R.string.junk_toast_keep_running);
    }

    /**
     * Unchecking one row always clears the group flag. The message is formatted with the app's
     * name.
     */
    private static void uncheck(ArrayList<AppInfo> apps, int index, AppScanGroup group, Context context, int message) {
        AppInfo app = apps.get(index);
        app.setClean(false);
        group.setCleanAll(false);
        Toast.makeText(context, context.getString(message, app.getAppName()), Toast.LENGTH_SHORT).show();
    }

    public static void checkList(ArrayList<AppInfo> apps, AppScanGroup group) {
        for (AppInfo app : apps) app.setClean(true);
        group.setCleanAll(true);
    }

    public static void unCheckList(ArrayList<AppInfo> apps, AppScanGroup group) {
        for (AppInfo app : apps) app.setClean(false);
        group.setCleanAll(false);
    }

    /**
     * The percent is shown as given, not clamped: 42 shows "42%".
     */
    public static void setProgressCleaning(int percent, ProgressBar progressBar, TextView percentText) {
        progressBar.setProgress(percent);
        percentText.setText(percent + "%");
    }

    /** Shows the size of the checked rows of the three junk groups, on the screen and the button. */
    public static void changeTextSizeChoosingTotal(Activity activity, AppScanGroup cache, AppScanGroup emptyFolder, AppScanGroup apk) {
        // Both texts show the same sum. The size is appended right after the button label, with no
        // space added here.
        long size = computeListSizeClean(cache.getAppScans()) + computeListSizeClean(emptyFolder.getAppScans())
                + computeListSizeClean(apk.getAppScans());
        ((TextView) activity.findViewById(R.id.sizeChooseScanning)).setText(FileSizeFormatter.convertFileSize(size));
        ((TextView) activity.findViewById(R.id.txtClean)).setText(activity.getString(R.string.btn_clean) + FileSizeFormatter.convertFileSize(size));
    }

    /** Lists the paths of the empty folders. */
    public static void showEmptyFoldersDialog(Activity activity, ArrayList<AppInfo> emptyFolders) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_empty_folders, null);
        StringBuilder paths = new StringBuilder();
        for (AppInfo folder : emptyFolders) {
            // Newlines go only between paths, never after the last.
            if (paths.length() > 0) paths.append('\n');
            // A folder's path is held in its package name.
            paths.append(folder.getPackageName());
        }
        ((TextView) view.findViewById(R.id.txt_empty_folders)).setText(paths.length() > 0 ? paths : activity.getString(R.string.junk_no_empty_folder));
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.junk_empty_folder_row, emptyFolders.size()))
                .setView(view)
                .setPositiveButton(R.string.junk_close, null)
                .show();
    }
}
