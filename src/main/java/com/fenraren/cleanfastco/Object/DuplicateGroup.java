package com.fenraren.cleanfastco.Object;

import java.util.ArrayList;

/**
 * Files whose content is equal, the one to keep first: a scan group of duplicate rows (kind 6).
 * expand tells whether the group shows its rows.
 */
public class DuplicateGroup extends AppScanGroup {
    private boolean expand = true;

    public DuplicateGroup(ArrayList<AppInfo> appScans) {
        // Starts at size 0 with no row checked.
        super(0, false, appScans, 6);
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    @Override
    public boolean isInitiallyExpanded() {
        // Whether the group opens shown follows expand, which starts true.
        return expand;
    }
}
