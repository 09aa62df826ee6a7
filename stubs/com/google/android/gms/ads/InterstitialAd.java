// Stand-in for Google Mobile Ads' InterstitialAd: loads at once and counts a show as shown and closed, no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
        if (adListener != null)
            adListener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;

        // Logs and then closes at once. The real ad shows full screen and closes only when the
        // user dismisses it.
        Log.d("Ads", "Interstitial shown");
        loaded = false;
        if (adListener != null)
            adListener.onAdClosed();
    }
}
