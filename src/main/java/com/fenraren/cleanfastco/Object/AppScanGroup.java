package com.fenraren.cleanfastco.Object;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of scan rows of one kind: 0 cache, 2 empty folders, 3 APK files, 4 running apps.
 * The group's size is what the scan suggests cleaning; cleanAll tells whether every row is
 * checked.
 */
public class AppScanGroup implements ParentListItem, Serializable {
    private long cleanKindSize;
    private boolean cleanAll;
    private ArrayList<AppInfo> appScans;
    private int appScanKind;

    /**
     * size is what the group reports, not summed here from appScans.
     */
    public AppScanGroup(long size, boolean cleanAll, ArrayList<AppInfo> appScans, int appScanKind) {
        this.cleanKindSize = size;
        this.cleanAll = cleanAll;
        // The list is held as given, not copied, so later changes by the caller show here and in
        // the expandable list.
        this.appScans = appScans;
        this.appScanKind = appScanKind;
    }

    public ArrayList<AppInfo> getAppScans() {
        return appScans;
    }

    public void setAppScans(ArrayList<AppInfo> appScans) {
        this.appScans = appScans;
    }

    public boolean isCleanAll() {
        return cleanAll;
    }

    public void setCleanAll(boolean cleanAll) {
        this.cleanAll = cleanAll;
    }

    public long getCleanKindSize() {
        return cleanKindSize;
    }

    public void setCleanKindSize(long cleanKindSize) {
        this.cleanKindSize = cleanKindSize;
    }

    public int getAppScanKind() {
        return appScanKind;
    }

    @Override
    public List<?> getChildItemList() {
        // The same list serves as the expandable list's children.
        return appScans;
    }

    /**
     * Every group starts open.
     */
    @Override
    public boolean isInitiallyExpanded() {
        return true;
    }
}
