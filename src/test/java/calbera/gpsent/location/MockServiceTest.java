/*
 * Tests the mock-location path. A map tap followed by a click on the info window teleports: this
 * saves the point and a history entry and starts MockGpsService. That service enables a network
 * test provider, runs in the foreground, starts JoystickService and keeps pushing locations. The
 * stop button stops the service, the joystick overlay saves its drag position and moves the
 * location, and a refused provider shows a toast. The Device.TestProviders shadow records pushed
 * locations and can refuse the provider. Its static fields, like those of Configuration, persist
 * across tests, which is why setUp resets them.
 */
package calbera.gpsent.location;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;

import calbera.gpsent.location.activities.MainActivity;
import calbera.gpsent.location.base.Configuration;
import calbera.gpsent.location.base.HistoryDatabase;
import calbera.gpsent.location.joystick.JoystickView;
import calbera.gpsent.location.services.JoystickService;
import calbera.gpsent.location.services.MockGpsService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Teleport, stop, the joystick and a refused test provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.TestProviders.class)
public class MockServiceTest {
    private LocationManager locationManager;

    @Before
    public void setUp() {
        // These statics persist from earlier tests, so they are reset before each one.
        Device.TestProviders.refused = false;
        Device.TestProviders.pushed.clear();
        locationManager = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Started and stopped service intents are compared by the class name of their component.
     */
    private static String serviceName(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * Drives the UI path of a teleport: point the camera, tap the map so its marker opens at that
     * point, then click the info window to confirm.
     */
    private static MainActivity teleport(LatLng point) {
        Device.allowAll();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Device.map(activity).moveCamera(CameraUpdateFactory.newLatLng(point));
        Device.tapMap(activity);
        Device.infoWindow(activity).performClick();
        Device.idle();
        return activity;
    }

    /**
     * Robolectric's ActivityManager then lists MockGpsService as running, which the activity
     * checks on resume and on its periodic updates.
     */
    private static void markMockServiceRunning(Context context) {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, MockGpsService.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    }

    /**
     * Advances the main looper by exactly one update interval, so one periodic update runs.
     */
    private static void waitForInterval() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Configuration.updateInterval));
    }

    @Test
    public void teleportSavesThePointAndStartsTheMockService() throws Exception {
        // Clears the history so that get(0) is this teleport's entry.
        HistoryDatabase.getInstance(Device.app()).clear();
        MainActivity activity = teleport(new LatLng(10.5, 20.25));

        // Clearing the field and loading again shows the point was persisted, not just kept in
        // memory.
        Configuration.location = null;
        Configuration.load(activity);
        assertEquals(10.5, Configuration.location.latitude, 1e-9);
        // History titles use seven decimals: 10.5, 20.25 becomes "10.5000000, 20.2500000".
        assertEquals("10.5000000, 20.2500000", HistoryDatabase.getInstance(activity).getAll().get(0).getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertNull(Device.infoWindow(activity));
        assertEquals(10.5, Device.map(activity).getMyLocation().getLatitude(), 1e-9);

        Intent started = shadowOf(Device.app()).getNextStartedService();
        assertEquals(MockGpsService.class.getName(), serviceName(started));
        // The service is built from the intent the activity actually sent. startCommand(0, 1)
        // passes flags 0 and start id 1.
        ServiceController<MockGpsService> service = Robolectric.buildService(MockGpsService.class, started).create().startCommand(0, 1);
        assertTrue(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.notification_text), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The started-service queue still holds JoystickService, which the mock service started.
        assertEquals(JoystickService.class.getName(), serviceName(shadowOf(Device.app()).getNextStartedService()));

        // Pushes come from outside the test thread, so this polls up to 100 × 20 ms = 2 s for at
        // least two. The second push must still carry the teleport longitude.
        for (int i = 0; i < 100 && Device.TestProviders.pushed.size() < 2; i++)
            Thread.sleep(20);
        assertTrue(Device.TestProviders.pushed.size() >= 2);
        assertEquals(20.25, Device.TestProviders.pushed.get(1).getLongitude(), 1e-9);
        service.destroy();
    }

    @Test
    public void stopEndsTheMockServiceAndReturnsTheMapToItsOwnSource() {
        MainActivity activity = teleport(new LatLng(1, 2));
        GoogleMap map = Device.map(activity);
        // Marking the service as running makes the map follow the mock location on each interval.
        markMockServiceRunning(activity);

        // While the mock source is in, the map follows the mock location.
        Configuration.location = new LatLng(5, 6);
        waitForInterval();
        assertEquals(5, map.getMyLocation().getLatitude(), 0);

        activity.findViewById(R.id.fab).performClick();
        assertEquals(MockGpsService.class.getName(), serviceName(shadowOf(Device.app()).getNextStoppedService()));
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        Configuration.location = new LatLng(7, 8);
        waitForInterval();
        // After the stop, a new location no longer reaches the map, so it keeps 5.
        assertEquals(5, map.getMyLocation().getLatitude(), 0);

        // The stopped service removes its provider and stops the joystick.
        Robolectric.buildService(MockGpsService.class).create().destroy();
        assertFalse(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        assertEquals(JoystickService.class.getName(), serviceName(shadowOf(Device.app()).getNextStoppedService()));
    }

    @Test
    public void stopBeforeTheMapIsSetUpStillStopsTheService() {
        // Location permissions are missing, so the map is never set up, yet the running service
        // shows the stop button on resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        markMockServiceRunning(controller.get());
        // Pausing and resuming makes onResume see the running service and show the stop button.
        controller.pause().resume();
        controller.get().findViewById(R.id.fab).performClick();
        assertEquals(MockGpsService.class.getName(), serviceName(shadowOf(Device.app()).getNextStoppedService()));
        assertEquals(View.GONE, controller.get().findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void joystickDragIsSavedAndAFirmPushMovesTheLocation() {
        Configuration.joystickPosition = new Point(0, 0);
        Configuration.location = new LatLng(10, 20);
        Configuration.speed = 5;
        // Creating the service adds its overlay to the window manager, which is the first view
        // listed below.
        JoystickService service = Robolectric.buildService(JoystickService.class).create().get();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        View overlay = windows.getViews().get(0);

        Device.touch(overlay, MotionEvent.ACTION_DOWN, 1, 1);
        Device.touch(overlay, MotionEvent.ACTION_MOVE, 101, 201);
        // The drag moves from (1, 1) to (101, 201), a shift of (100, 200) from the saved (0, 0).
        Device.touch(overlay, MotionEvent.ACTION_UP, 101, 201);
        // Clearing and reloading shows that the new position was persisted.
        Configuration.joystickPosition = null;
        Configuration.load(service);
        assertEquals(new Point(100, 200), Configuration.joystickPosition);

        JoystickView joystick = (JoystickView) overlay.findViewById(R.id.joystickView);
        // Sizing the joystick to 200 × 200 puts its centre at (100, 100), which the touches below
        // are measured from.
        int size = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        joystick.measure(size, size);
        joystick.layout(0, 0, 200, 200);
        joystick.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));

        // A light push (10 px of a 75 px ring) is ignored; a full push up moves north by speed / 2000.
        Device.touch(joystick, MotionEvent.ACTION_DOWN, 110, 100);
        Device.touch(joystick, MotionEvent.ACTION_UP, 110, 100);
        // (110, 100) is 10 px right of centre, under the threshold, so the latitude stays 10.
        assertEquals(10, Configuration.location.latitude, 0);
        Device.touch(joystick, MotionEvent.ACTION_DOWN, 100, 0);
        Device.touch(joystick, MotionEvent.ACTION_UP, 100, 0);
        // (100, 0) is 100 px straight up, past the 75 px ring. The full push adds 5 / 2000 =
        // 0.0025 to the latitude, giving 10.0025. The longitude is unchanged because x is at the
        // centre.
        assertEquals(10.0025, Configuration.location.latitude, 1e-6);
        assertEquals(20, Configuration.location.longitude, 1e-9);
    }

    @Test
    public void refusedTestProviderTellsTheUser() {
        Device.TestProviders.refused = true;
        // The refusal comes from the shadow while the service is created.
        Robolectric.buildService(MockGpsService.class).create().destroy();

        assertEquals(Device.app().getString(R.string.mock_error), ShadowToast.getTextOfLatestToast());
        assertFalse(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
