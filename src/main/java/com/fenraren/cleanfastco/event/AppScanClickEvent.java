/*
 * Immutable record of a row tap. ScanAdapter posts it with parent position 0, and DuplicateAdapter
 * posts it with the row's group index.
 */
package com.fenraren.cleanfastco.event;

/**
 * A row was tapped; positions as in AppScanCheckboxEvent.
 */
public class AppScanClickEvent {
    private final int position;
    private final int appScanKind;
    private final int parentPosition;

    public AppScanClickEvent(int position, int appScanKind, int parentPosition) {
        this.position = position;
        this.appScanKind = appScanKind;
        this.parentPosition = parentPosition;
    }

    public int getPosition() {
        return position;
    }

    public int getAppScanKind() {
        return appScanKind;
    }

    public int getParentPosition() {
        return parentPosition;
    }
}
