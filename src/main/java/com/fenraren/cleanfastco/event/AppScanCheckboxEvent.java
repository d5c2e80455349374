package com.fenraren.cleanfastco.event;

/**
 * A row's checkbox changed. The scan screens read position as the flat adapter position; the
 * duplicate screen reads it as the child index within parentPosition.
 */
public class AppScanCheckboxEvent {
    private final int position;
    /**
     * This is the box's state after the tap.
     */
    private final boolean check;
    private final int appScanKind;
    /**
     * This is always 0 from ScanAdapter rows; DuplicateAdapter puts the group's index here.
     */
    private final int parentPosition;

    public AppScanCheckboxEvent(int position, boolean check, int appScanKind, int parentPosition) {
        this.position = position;
        this.check = check;
        this.appScanKind = appScanKind;
        this.parentPosition = parentPosition;
    }

    public int getPosition() {
        return position;
    }

    public boolean isCheck() {
        return check;
    }

    public int getAppScanKind() {
        return appScanKind;
    }

    public int getParentPosition() {
        return parentPosition;
    }
}
