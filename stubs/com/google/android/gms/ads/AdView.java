// Stand-in for Google Mobile Ads' AdView: an empty banner view that reports each load as done, no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // Reports a load at once with no network. The real AdView loads asynchronously and can
        // fail.
        if (adListener != null)
            adListener.onAdLoaded();
    }

    public void destroy() {
        adListener = null;
    }
}
