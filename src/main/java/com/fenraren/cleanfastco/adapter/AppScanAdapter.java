package com.fenraren.cleanfastco.adapter;

import android.content.Context;

import com.fenraren.cleanfastco.Object.AppScanGroup;

import java.util.List;

/**
 * The boost screen's list: the running-apps group (kind 4) and its apps, with the rows of the
 * junk screen's list.
 */
public class AppScanAdapter extends ScanAdapter {

    /**
     * This adds nothing to ScanAdapter, so rows post flat adapter positions.
     */
    public AppScanAdapter(Context context, List<AppScanGroup> groups) {
        super(context, groups);
    }
}
