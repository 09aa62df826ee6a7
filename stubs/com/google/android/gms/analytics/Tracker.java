// Stand-in for Google Analytics' Tracker: sends a hit by logging its category and action.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public final class Tracker {
    Tracker() {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void send(Map<String, String> params) {
        // Only logs the hit. The real tracker queues it for dispatch.
        Log.d("Analytics", String.format("Hit sent [%s | %s]", params.get(HitBuilders.CATEGORY), params.get(HitBuilders.ACTION)));
    }
}
