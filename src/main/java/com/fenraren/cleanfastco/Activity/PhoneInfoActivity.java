/*
 * Fills the phone info screen once, when it is created. It shows the device maker and model, the
 * Android release with its API level, free and total RAM, and free and total internal storage,
 * with an SD card line when a card reports a non-zero total. It ends with the screen's diagonal,
 * pixel size and density. Every size goes through one helper that puts both numbers into the
 * free_of_total string.
 */
package com.fenraren.cleanfastco.Activity;

import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.fenraren.cleanfastco.Base.BaseToolbarActivity;
import com.fenraren.cleanfastco.R;
import com.fenraren.cleanfastco.Utils.StorageInfo;
import com.fenraren.cleanfastco.util.FileSizeFormatter;

import java.util.Locale;

/**
 * This phone's model, Android version, RAM, storage and screen, read from the system.
 */
public class PhoneInfoActivity extends BaseToolbarActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_phone_info;
    }

    @Override
    public String getToolbarText() {
        return getString(R.string.nav_phone_info);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDraw();
    }

    public void initDraw() {
        setText(R.id.txt_info_model, Build.MANUFACTURER + " " + Build.MODEL);
        setText(R.id.txt_info_android, Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        setText(R.id.txt_info_ram, freeOfTotal(FileSizeFormatter.getFreeRAM(this), FileSizeFormatter.getTotalRAM(this)));
        String storage = freeOfTotal(StorageInfo.getSystemSpaceFree(this), StorageInfo.getSystemSpaceTotal(this));
        // A card total of 0 is taken to mean there is no SD card, so the second storage line is
        // left out.
        if (StorageInfo.getSDCardTotal(this) != 0)
            storage += "\n" + getString(R.string.info_sd_card) + ": "
                    + freeOfTotal(StorageInfo.getSDCardFree(this), StorageInfo.getSDCardTotal(this));
        setText(R.id.txt_info_storage, storage);

        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics exists from API 17 and counts the system bars. Older devices fall back to
        // getMetrics, which can report a smaller area.
        if (Build.VERSION.SDK_INT >= 17)
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        else
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The diagonal comes from pixels over dots per inch on each axis. For example, 1080 px at
        // 400 xdpi and 1920 px at 400 ydpi give hypot(2.7, 4.8), about 5.5 inches.
        double inches = Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
        // Locale.US keeps the decimal separator a dot whatever the device language is.
        setText(R.id.txt_info_screen, String.format(Locale.US, "%.1f\" · %d x %d px · %d dpi",
                inches, metrics.widthPixels, metrics.heightPixels, metrics.densityDpi));
    }

    /**
     * Both sizes are shortened to a readable unit before they fill the free_of_total template,
     * with free first and total second.
     */
    private String freeOfTotal(long free, long total) {
        return getString(R.string.free_of_total, FileSizeFormatter.convertFileSizeInReduceUnit(free),
                FileSizeFormatter.convertFileSizeInReduceUnit(total));
    }

    /**
     * The id must name a TextView in this layout; if the view is missing, the cast result is null
     * and setText throws.
     */
    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }
}
