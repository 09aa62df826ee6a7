/*
 * Builds GPS-provider fixes for a given point by reusing one static Location with fixed accuracy,
 * altitude and bearing and a seven-satellite extra, stamping the current times on each call.
 */
package calbera.gpsent.location.util;

import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;

public class MockLocation {
	private static final Location mockLocation;

	static {
		mockLocation = new Location(LocationManager.GPS_PROVIDER);
		mockLocation.setAccuracy(2.0f);
		mockLocation.setAltitude(55);
		mockLocation.setBearing(1);
		Bundle bundle = new Bundle();
		bundle.putInt("satellites", 7);
		mockLocation.setExtras(bundle);
	}

	/**
	 * Returns the same instance on every call, so references returned earlier also change to the
	 * new point.
	 */
	public static Location updateLocation(LatLng point) {
		mockLocation.setLatitude(point.latitude);
		mockLocation.setLongitude(point.longitude);
		mockLocation.setTime(System.currentTimeMillis());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// On Jelly Bean MR1 and later, Location.isComplete also requires an elapsed-realtime
			// timestamp alongside the wall-clock time.
			mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		}
		return mockLocation;
	}
}
