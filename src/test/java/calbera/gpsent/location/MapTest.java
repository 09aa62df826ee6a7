/*
 * Robolectric tests of MainActivity's resume checks, map search, map tap and zoom saving. Each
 * resume runs its checks in a fixed order: location permissions, then the overlay permission, then
 * GPS, and on a later start a rate dialog. Each step shows only after the one before it passes, so
 * the first test grants or enables one thing at a time between resumes. The search test shares the
 * static fields of the Device.NamedGeocoder shadow with the lookup code, and the map-based tests
 * read their results from the GoogleMap class under stubs.
 */
package calbera.gpsent.location;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.appcompat.R.id;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import calbera.gpsent.location.activities.MainActivity;
import calbera.gpsent.location.base.Configuration;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The checks on resume, search, map tap and zoom. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.NamedGeocoder.class)
public class MapTest {
    /**
     * Each call is one more start of the activity, and the rate-dialog count relies on that.
     * setup() is start 1, the resumes at the overlay and GPS steps are starts 2 and 3, and the
     * loop and the last call supply the rest.
     */
    private static void resume(ActivityController<MainActivity> controller) {
        controller.pause().stop().restart().resume();
        Device.idle();
    }

    @Test
    public void resumeChecksPermissionsOverlayGpsThenRate() {
        // setup() runs create, start and resume with no permissions granted, so the location
        // explanation is the first dialog.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // Without the permissions an explanation comes first; Continue asks the system.
        android.support.v7.app.AlertDialog location = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_button_continue), location.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        location.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        // assertArrayEquals checks order too, so the request must list coarse before fine.
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Then the overlay permission, whose button opens its settings screen.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        resume(controller);
        android.support.v7.app.AlertDialog overlay = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // A different instance shows that resume raised a new dialog, not that the location dialog
        // was still showing.
        assertNotSame(location, overlay);
        overlay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        // getNextStartedActivity takes the intent off the queue, so the GPS check below reads only
        // what that resume starts.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        // Then GPS: when off, its settings open.
        ShadowSettings.setCanDrawOverlays(true);
        LocationManager locationManager = (LocationManager) activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        resume(controller);
        // No dialog is clicked here: with GPS off, the resume starts the location settings screen
        // directly.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // With all passed, the tenth start brings the rate dialog, and its answer is tracked.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Starts 4 to 9. Together with the three earlier starts, the single call after the loop is
        // the tenth.
        for (int start = 4; start < 10; start++)
            resume(controller);
        // The permission dialogs are support-library dialogs, which getLatestAlertDialog never
        // returns, so it stays null until the framework rate dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        resume(controller);
        assertTrue(Device.logged("rate_app_dialog | shown"));
        // The negative button is the "no" answer, which is logged as no_button_clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertTrue(Device.logged("rate_app_dialog | no_button_clicked"));
    }

    @Test
    public void searchGeocodesOffTheUiThreadAndPicksAMatch() throws Exception {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Gran Via 1");
        address.setLocality("Madrid");
        address.setCountryName("Spain");
        address.setLatitude(40.42);
        address.setLongitude(-3.7);
        // Static fields on the geocoder shadow are shared with the code under test. query is
        // cleared so the waits below see only lookups made in this test.
        Device.NamedGeocoder.addresses = Collections.singletonList(address);
        Device.NamedGeocoder.query = null;
        Device.allowAll();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Device.idle();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        item.expandActionView();
        SearchView searchView = (SearchView) item.getActionView();

        // Typing is looked up after 750 ms without typing; a submit at once.
        searchView.setQuery("Mad", false);
        // At 700 ms the 750 ms quiet period has not ended, so no lookup may start. The 100 ms real
        // sleep gives a background lookup time to show up if one was started too early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Thread.sleep(100);
        assertNull(Device.NamedGeocoder.query);
        // The extra 50 ms reaches 750 ms. The loop then polls for up to 50 × 20 = 1000 ms of real
        // time while the lookup runs on another thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (int i = 0; i < 50 && Device.NamedGeocoder.query == null; i++)
            Thread.sleep(20);
        assertEquals("Mad", Device.NamedGeocoder.query);
        // submit = true looks the query up at once, without the 750 ms wait.
        searchView.setQuery("Madrid", true);
        // The earlier lookup's suggestions may land first, so the wait is for this query too.
        for (int i = 0; i < 50 && (!"Madrid".equals(Device.NamedGeocoder.query) || searchView.getSuggestionsAdapter().getCount() == 0); i++) {
            // The sleep lets the worker finish, and each idle runs the results posted back to the
            // main looper. There are at most 50 passes.
            Thread.sleep(20);
            Device.idle();
        }
        assertEquals("Madrid", Device.NamedGeocoder.query);
        // The lookup thread recorded by the shadow must not be the main thread.
        assertNotSame(Looper.getMainLooper().getThread(), Device.NamedGeocoder.thread);

        // A null convertView makes the adapter build a new row. The FrameLayout only serves as its
        // parent.
        ViewGroup row = (ViewGroup) searchView.getSuggestionsAdapter().getView(0, null, new FrameLayout(activity));
        assertEquals("Gran Via 1", Device.text(row, 0));
        // The second line joins the locality and the country with ", ".
        assertEquals("Madrid, Spain", Device.text(row, 1));

        AutoCompleteTextView text = (AutoCompleteTextView) searchView.findViewById(id.search_src_text);
        // Picks suggestion 0 by calling the item-click listener directly, with no tap.
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
        LatLng target = Device.map(activity).getCameraPosition().target;
        assertEquals(40.42, target.latitude, 1e-9);
        assertEquals(-3.7, target.longitude, 1e-9);
        // The snippet shows coordinates to seven decimals: 40.42 becomes "40.4200000".
        assertEquals("40.4200000, -3.7000000", Device.text(Device.infoWindow(activity), 1));
    }

    @Test
    public void tapShowsTeleportMarkerWithSevenDecimals() {
        Device.allowAll();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Device.map(activity).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(1.5, -2.25)));

        // The snippet below equals the camera target exactly, so the tap resolves to that point.
        // In the stub map, a point at the view's centre maps to the target.
        Device.tapMap(activity);

        ViewGroup window = Device.infoWindow(activity);
        assertEquals("click to teleport here", Device.text(window, 0));
        assertEquals("1.5000000, -2.2500000", Device.text(window, 1));
    }

    @Test
    public void zoomIsSavedAndTheMapReopensThere() {
        Device.allowAll();
        GoogleMap map = Device.map(Robolectric.setupActivity(MainActivity.class));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(Configuration.location, 11));
        // The stub map calls the camera-idle listener inside moveCamera. Configuration.zoom is
        // already 11 here, so that listener saved it.
        assertEquals(11, Configuration.zoom, 0);

        // The in-memory field is changed to 3. The reopened map still starting at 11 shows that
        // the zoom is read back from where it was saved.
        Configuration.zoom = 3;
        GoogleMap reopened = Device.map(Robolectric.setupActivity(MainActivity.class));
        assertEquals(11, reopened.getCameraPosition().zoom, 0);
        assertEquals(Configuration.location.latitude, reopened.getCameraPosition().target.latitude, 0);
    }
}
