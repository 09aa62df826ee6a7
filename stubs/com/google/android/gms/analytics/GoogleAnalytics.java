// Stand-in for Google Analytics' GoogleAnalytics: hands out trackers that only log, no network.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();

        return instance;
    }

    /**
     * Empty here. The real method reports activity starts and stops automatically.
     */
    public void enableAutoActivityReports(Application application) {
    }

    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
