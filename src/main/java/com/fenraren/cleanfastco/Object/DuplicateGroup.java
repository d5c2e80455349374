package com.fenraren.cleanfastco.Object;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Files whose content is equal, the one to keep first. cleanAll tells whether every copy is
 * checked; expand whether the group shows its rows.
 */
public class DuplicateGroup implements ParentListItem {
    private ArrayList<AppInfo> appScans;
    private boolean cleanAll;
    private boolean expand = true;

    public DuplicateGroup(ArrayList<AppInfo> appScans) {
        this.appScans = appScans;
    }

    public ArrayList<AppInfo> getAppScans() {
        return appScans;
    }

    public boolean isCleanAll() {
        return cleanAll;
    }

    public void setCleanAll(boolean cleanAll) {
        this.cleanAll = cleanAll;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    @Override
    public List<?> getChildItemList() {
        return appScans;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return expand;
    }
}
