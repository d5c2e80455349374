package com.fenraren.cleanfastco.helper;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenraren.cleanfastco.Object.AppInfo;
import com.fenraren.cleanfastco.Object.DuplicateGroup;
import com.fenraren.cleanfastco.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * What the duplicate screen does to its groups: details and positions of the rows, choosing
 * rows, the delete button while scrolling and the delete progress.
 */
public class DuplicateHelper {
    private static final String TAG = "DuplicateHelper";

    public static void setProgressCleaning(int percent, ProgressBar progressBar, TextView percentText) {
        CleanUtils.setProgressCleaning(percent, progressBar, percentText);
    }

    /**
     * Gives each row of the group its icon, type, date, its index in the group and the group's
     * index, which the rows post back in their events.
     */
    public static DuplicateGroup getIconAndPosition(Context context, DuplicateGroup group, int index, int count) {
        // Logged 1-based: index 0 of 3 shows "1/3".
        Log.d(TAG, "group " + (index + 1) + "/" + count);
        ArrayList<AppInfo> appInfos = group.getAppScans();
        for (int i = 0; i < appInfos.size(); i++) {
            AppInfo appInfo = appInfos.get(i);
            // The row's package name holds the file's path.
            File file = new File(appInfo.getPackageName());
            String name = file.getName();
            // A dot at the start, as in ".nomedia", or at the end, as in "a.", gives the unknown
            // type. "photo.jpg" gives "JPG".
            int dot = name.lastIndexOf('.');
            appInfo.setFileType(dot > 0 && dot < name.length() - 1
                    ? context.getString(R.string.dup_file_type, name.substring(dot + 1).toUpperCase(Locale.US))
                    : context.getString(R.string.dup_file_type_unknown));
            // File.lastModified gives 0 for a file that no longer exists.
            appInfo.setLastModify(file.lastModified());
            appInfo.setIcon(context.getResources().getDrawable(R.drawable.ic_dup_file));
            appInfo.setPosition(i);
            appInfo.setParentPosition(index);
        }
        return group;
    }

    /** Slides the delete button out while the list scrolls down and back when it scrolls up. */
    public static void setCleanBtnBehaviorWhenScroll(RecyclerView recyclerView, Activity activity) {
        // Looked up once, when the listener is added.
        final View frame = activity.findViewById(R.id.frame_btn_delete);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    // Slides down by its own height; before layout that height is 0 and the frame
                    // doesn't move. Each scroll event starts a new 200 ms slide from where the
                    // frame is.
                    frame.animate().translationY(frame.getHeight()).setDuration(200);
                } else if (dy < 0) {
                    frame.animate().translationY(0).setDuration(200);
                }
            }
        });
    }

    public static void checkListDuplicate(ArrayList<AppInfo> appInfos, DuplicateGroup group) {
        CleanUtils.checkList(appInfos, group);
    }

    public static void unCheckListDuplicate(ArrayList<AppInfo> appInfos, DuplicateGroup group) {
        CleanUtils.unCheckList(appInfos, group);
    }

    public static void checkItemDuplicate(ArrayList<AppInfo> appInfos, int position, DuplicateGroup group) {
        CleanUtils.checkItem(appInfos, position, group);
    }

    public static void unCheckItemDuplicate(ArrayList<AppInfo> appInfos, int position, DuplicateGroup group) {
        // Unlike CleanUtils.unCheckItem, this shows no toast.
        appInfos.get(position).setClean(false);
        group.setCleanAll(false);
    }
}
