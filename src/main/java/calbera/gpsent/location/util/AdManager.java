/*
 * Holds process-wide ad and analytics state in static fields: an interstitial shown on every
 * seventh request that reloads after each close, banner loading that reveals the AdView once an ad
 * arrives, and a Google Analytics tracker for event hits. initInterstitial and initAnalytics must
 * run first; until then the show call does nothing and the track call only writes a debug log.
 */
package calbera.gpsent.location.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import calbera.gpsent.location.R;
import calbera.gpsent.location.analytics.AnalyticsEvent;

public class AdManager {
	/**
	 * Seconds between local dispatches of queued hits.
	 */
	private static final int TRACKING_DISPATCH_INTERVAL = 20;
	private static Tracker tracker = null;
	private static InterstitialAd interstitialAd = null;
	private static long eventCount = 0;

	public static void maybeShowInterstitial() {
		eventCount++;
		// Calls 7, 14, 21 and so on reach the show step; if the ad is not loaded on such a call,
		// that turn is skipped, not postponed.
		if (eventCount % 7 != 0) {
			return;
		}
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	public static void loadBanner(Activity activity, int viewId) {
		AdRequest adRequest = new AdRequest.Builder().build();
		final AdView adView = activity.findViewById(viewId);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// The banner becomes visible only after an ad loads, so a failed request leaves it
				// at its layout visibility.
				adView.setVisibility(View.VISIBLE);
			}
		});
		adView.loadAd(adRequest);
	}

	public static void initAnalytics(Application application) {
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(application.getApplicationContext());
		analytics.enableAutoActivityReports(application);
		analytics.setLocalDispatchPeriod(TRACKING_DISPATCH_INTERVAL);
		tracker = analytics.newTracker(application.getString(R.string.analytics_tracker_id));
		tracker.enableExceptionReporting(true);
	}

	public static void trackEvent(AnalyticsEvent event) {
		try {
			if (tracker != null) {
				tracker.send(new HitBuilders.EventBuilder(event.getCategory(), event.getAction()).build());
			}
			else {
				Log.d("Analytics", String.format("Event tracking not initialized [%s]", event.toString()));
			}
		}
		catch (Throwable t) {
			Log.d("Analytics", String.format("Event tracking not working [%s]", event.toString()));
		}
	}

	public static boolean isPlayServicesAvailable(Context context) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	public static void initInterstitial(Context context) {
		interstitialAd = new InterstitialAd(context);
		interstitialAd.setAdUnitId(context.getString(R.string.ad_unit_id_interstitical));
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// Each close starts loading the next interstitial so that one can be ready by the
				// next seventh call.
				loadInterstitial();
			}
		});
		loadInterstitial();
	}

	private static void loadInterstitial() {
		if (interstitialAd != null) {
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
		}
	}
}
