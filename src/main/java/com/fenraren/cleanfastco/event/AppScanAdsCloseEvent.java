package com.fenraren.cleanfastco.event;

/**
 * The ad row's close button was pressed.
 */
public class AppScanAdsCloseEvent {
    /**
     * This is set once when posted; receivers read it with isClickedClose.
     */
    private final boolean clickedClose;

    public AppScanAdsCloseEvent(boolean clickedClose) {
        this.clickedClose = clickedClose;
    }

    public boolean isClickedClose() {
        return clickedClose;
    }
}
