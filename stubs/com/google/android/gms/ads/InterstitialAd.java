// Stand-in for Google Mobile Ads' InterstitialAd (not served here): it loads nothing, so
// isLoaded() stays false; show() closes at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Real ads call onAdClosed only once dismissed.
     */
    public void show() {
        if (listener != null) listener.onAdClosed();
    }
}
