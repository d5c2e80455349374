/*
 * Builds a title-less dialog from dialog_app_info and fills it from one AppInfo when constructed;
 * show and dismiss forward to that dialog, and the OK button dismisses it. The last-change time is
 * taken as milliseconds since the epoch and formatted in the default locale as a medium date with
 * a short time.
 */
package com.fenraren.cleanfastco.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fenraren.cleanfastco.Object.AppInfo;
import com.fenraren.cleanfastco.R;
import com.fenraren.cleanfastco.util.FileSizeFormatter;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Shows the details of one file row: its name, path, type, size and last change.
 */
public class AppInfoDialog {
    private Dialog dialog;

    public AppInfoDialog(Activity activity, AppInfo appInfo) {
        dialog = new Dialog(activity);
        // The no-title feature must be requested before setContentView, or the window rejects it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_app_info);
        initDraw(appInfo);
    }

    private void initDraw(AppInfo appInfo) {
        // For files the path is kept as the package name.
        String path = appInfo.getPackageName();
        // Without an app name, the last segment of the path is shown, for example
        // /sdcard/Download/a.apk gives a.apk.
        String name = appInfo.getAppName() != null ? appInfo.getAppName() : new File(path).getName();
        ((TextView) dialog.findViewById(R.id.tv_info_name)).setText(name);
        ((TextView) dialog.findViewById(R.id.tv_info_path)).setText(path);
        ((TextView) dialog.findViewById(R.id.tv_info_type)).setText(appInfo.getFileType());
        ((TextView) dialog.findViewById(R.id.tv_info_size)).setText(FileSizeFormatter.convertFileSize(appInfo.getCleanSize()));
        ((TextView) dialog.findViewById(R.id.tv_info_date)).setText(
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(appInfo.getLastModify())));
        dialog.findViewById(R.id.btn_info_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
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
