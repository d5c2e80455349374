/*
 * Immutable record posted by ScanAdapter's group header; the kind identifies which group's box was
 * clicked.
 */
package com.fenraren.cleanfastco.event;

/**
 * A group's check-all box changed.
 */
public class AppScanKindCheckEvent {
    private final boolean checked;
    private final int appScanKind;

    public AppScanKindCheckEvent(boolean checked, int appScanKind) {
        this.checked = checked;
        this.appScanKind = appScanKind;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getAppScanKind() {
        return appScanKind;
    }
}
