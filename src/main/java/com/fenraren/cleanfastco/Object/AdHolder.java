package com.fenraren.cleanfastco.Object;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Holds the interstitial ad the scan screens share. Each new holder loads a fresh ad unless the
 * one held is already loaded.
 */
public class AdHolder {
    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
    /**
     * Static and shared by all screens. Each new holder replaces it unless the held ad is loaded.
     */
    public static InterstitialAd interstitialAd;

    public AdHolder(Context context) {
        if (interstitialAd != null && interstitialAd.isLoaded())
            return;
        // The application context keeps the static ad from holding on to the activity that made
        // it.
        interstitialAd = new InterstitialAd(context.getApplicationContext());
        interstitialAd.setAdUnitId(AD_UNIT_ID);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
