/*
 * Shared support for the Robolectric tests. Two shadows replace LocationManager's test-provider
 * calls and Geocoder's lookup by name with in-memory versions that tests can inspect. Static
 * helpers grant permissions, run pending main-looper tasks, reach the map fragment and its
 * GoogleMap, and send touches. The shadows keep their state in static fields, so values set by one
 * test stay until something resets them.
 */
package calbera.gpsent.location;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import calbera.gpsent.location.activities.MainActivity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

/** The device the tests run on, and the steps they share. */
final class Device {
    /** Robolectric's location service drops test providers: here they are kept, and may be refused. */
    @Implements(LocationManager.class)
    public static class TestProviders extends ShadowLocationManager {
        /**
         * When set, addTestProvider throws SecurityException; otherwise adding a provider has no
         * effect at all.
         */
        static boolean refused;
        /**
         * Copy-on-write because pushes may come from a service thread while the test thread reads.
         */
        static final List<Location> pushed = new CopyOnWriteArrayList<>();

        @Implementation
        protected void addTestProvider(String name, boolean network, boolean satellite, boolean cell, boolean cost,
                                       boolean altitude, boolean speed, boolean bearing, int power, int accuracy) {
            if (refused)
                throw new SecurityException("not the mock location app");
        }

        @Implementation
        protected void setTestProviderEnabled(String name, boolean enabled) {
            // Reuses the shadow's provider flag, so isProviderEnabled reports the test provider's
            // state.
            setProviderEnabled(name, enabled);
        }

        @Implementation
        protected void setTestProviderLocation(String name, Location location) {
            // Stores a copy, so later changes to the caller's Location object don't change what
            // the test sees.
            pushed.add(new Location(location));
        }

        @Implementation
        protected void removeTestProvider(String name) {
            // Removing only disables the provider; locations already pushed stay recorded.
            setProviderEnabled(name, false);
        }
    }

    /** Robolectric's geocoder answers names only asynchronously: here the lookup by name is served. */
    @Implements(Geocoder.class)
    public static class NamedGeocoder {
        /**
         * Returned unchanged for every lookup, whatever the name or maxResults.
         */
        static List<Address> addresses = new ArrayList<>();
        /**
         * Both volatile so the test thread sees the last query and the thread that ran the lookup.
         */
        static volatile String query;
        static volatile Thread thread;

        @Implementation
        protected static boolean isPresent() {
            // Always reports a geocoder, so code that checks isPresent goes on to look names up.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            query = name;
            thread = Thread.currentThread();
            return addresses;
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Passes the map's checks: location permissions, overlay permission and GPS. */
    static void allowAll() {
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static void idle() {
        // Runs every main-looper task that is due now, including ones posted while running;
        // delayed posts wait until the clock advances.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SupportMapFragment mapFragment(MainActivity activity) {
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        // The map fragment is nested in the screen fragment's child manager, not in the
        // activity's.
        return (SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.map);
    }

    static GoogleMap map(MainActivity activity) {
        // The one-element array lets the callback store its result; null is returned if onMapReady
        // isn't called before getMapAsync returns.
        final GoogleMap[] map = new GoogleMap[1];
        mapFragment(activity).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        return map[0];
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now; the last argument is the meta state.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycling returns the event to the pool once it has been dispatched.
        event.recycle();
    }

    /** Taps the middle of the map, where the camera's target is. */
    static void tapMap(MainActivity activity) {
        View view = mapFragment(activity).getView();
        // Halved as floats: a 480 by 800 view is tapped at (240, 400).
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** The shown info window, or null. */
    static ViewGroup infoWindow(MainActivity activity) {
        ViewGroup map = (ViewGroup) mapFragment(activity).getView();
        // The last child is taken as the info window, as it is added on top of the map's other
        // children; with no children there is none.
        return map.getChildCount() == 0 ? null : (ViewGroup) map.getChildAt(map.getChildCount() - 1);
    }

    static String text(ViewGroup group, int index) {
        return ((TextView) group.getChildAt(index)).getText().toString();
    }

    static boolean logged(String text) {
        // Substring match over every message logged so far.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.contains(text))
                return true;
        return false;
    }
}
