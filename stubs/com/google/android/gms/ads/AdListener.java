// Stand-in for Google Mobile Ads' AdListener: the two ad events the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
