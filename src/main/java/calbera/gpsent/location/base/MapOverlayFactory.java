/*
 * Feeds the map's my-location layer from the app's own position instead of real GPS. The map calls
 * activate with a listener, and a main-thread loop then pushes Configuration.location to it every
 * Configuration.updateInterval milliseconds until deactivate. All state is static, so one source
 * and one listener serve the whole process.
 */
package calbera.gpsent.location.base;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.LocationSource;

import calbera.gpsent.location.util.MockLocation;

/**
 * Hands the map the mock location, so its location dot follows teleports and the joystick.
 */
public class MapOverlayFactory {
    /**
     * Bound to the main looper, so the listener is always called on the UI thread whichever thread
     * activate ran on.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static LocationSource.OnLocationChangedListener listener;

    // Pushes Configuration.location to the map's listener, then again every updateInterval ms.
    private static final Runnable update = new Runnable() {
        @Override
        public void run() {
            // Ends the loop itself if deactivate has already cleared the listener while a post was
            // queued.
            if (listener == null)
                return;
            listener.onLocationChanged(MockLocation.updateLocation(Configuration.location));
            // updateInterval is read on every tick, so a change takes effect from the next post.
            handler.postDelayed(this, Configuration.updateInterval);
        }
    };

    private static final LocationSource locationSource = new LocationSource() {
        @Override
        public void activate(OnLocationChangedListener onLocationChangedListener) {
            // A second activate replaces the listener instead of starting a second loop.
            handler.removeCallbacks(update);
            listener = onLocationChangedListener;
            // The first push happens synchronously inside activate, not after a delay.
            update.run();
        }

        @Override
        public void deactivate() {
            handler.removeCallbacks(update);
            listener = null;
        }
    };

    public static LocationSource getLocationSource() {
        return locationSource;
    }
}
