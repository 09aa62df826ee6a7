/*
 * Robolectric tests for MainActivity's navigation. At start it loads the saved Configuration and
 * shows the map screen. Drawer items swap the fragment in R.id.frame and update the title and the
 * checked item, and back closes an open drawer before it pops screens. The rate, share and
 * more-apps items fire their intents and close the drawer. The helpers read the current screen and
 * menu state and select items through onNavigationItemSelected, idling the main looper after each
 * so transactions complete.
 */
package calbera.gpsent.location;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import calbera.gpsent.location.activities.MainActivity;
import calbera.gpsent.location.base.Configuration;
import calbera.gpsent.location.fragments.HistoryFragment;
import calbera.gpsent.location.fragments.MapFragment;
import calbera.gpsent.location.fragments.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the screens with back, and the drawer actions. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static Object screen(MainActivity activity) {
        // The fragment now in the content frame, typed as Object because tests only check it with
        // instanceof.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static boolean checked(MainActivity activity, int id) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id).isChecked();
    }

    private static void select(MainActivity activity, int id) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The handler must return true, meaning it handled the item.
        assertTrue(activity.onNavigationItemSelected(menu.findItem(id)));
        Device.idle();
    }

    /** Robolectric draws no frames, and the drawer slides on each frame. */
    private static void frames(DrawerLayout drawer) {
        // Sixty 16 ms steps advance the clock by 960 ms, frame by frame.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // computeScroll moves the drawer's settle animation one step; without it the drawer
            // would stay where it was.
            drawer.computeScroll();
        }
    }

    @Test
    public void startShowsMapScreen() {
        // Saved settings are loaded before the first screen.
        Configuration.location = new LatLng(1.5, 2.5);
        Configuration.zoom = 9;
        Configuration.speed = 12;
        // The saved values differ from the in-memory ones set next, so the checks can only pass if
        // the activity loads them.
        Configuration.save(RuntimeEnvironment.getApplication());
        Configuration.location = new LatLng(0, 0);
        // Chained assignment: speed gets 1 first, then zoom takes that 1 as a float.
        Configuration.zoom = Configuration.speed = 1;

        // setupActivity runs create, start and resume, so the settings must be loaded within
        // those.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(1.5, Configuration.location.latitude, 0);
        assertEquals(9, Configuration.zoom, 0);
        assertEquals(12, Configuration.speed);
        assertTrue(screen(activity) instanceof MapFragment);
        assertEquals(activity.getString(R.string.app_name), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertTrue(checked(activity, R.id.nav_map));
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Every drawer entry, screens and actions alike, must be visible at start.
        for (int id : new int[]{R.id.nav_map, R.id.nav_history, R.id.nav_settings, R.id.nav_rate, R.id.nav_share, R.id.nav_more})
            assertTrue(menu.findItem(id).isVisible());
    }

    @Test
    public void drawerOpensScreensAndBackReturns() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        select(activity, R.id.nav_history);
        assertTrue(screen(activity) instanceof HistoryFragment);
        assertEquals(activity.getString(R.string.nav_history), activity.getTitle());
        assertTrue(checked(activity, R.id.nav_history));

        select(activity, R.id.nav_settings);
        // Selecting the screen already shown must not add another back step, as checked below.
        select(activity, R.id.nav_settings);
        assertTrue(screen(activity) instanceof SettingsFragment);
        assertEquals(activity.getString(R.string.nav_settings), activity.getTitle());

        // An open drawer takes back first.
        drawer.openDrawer(GravityCompat.START, false);
        Device.idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back only starts the close; the drawer reaches closed after the simulated frames.
        activity.onBackPressed();
        frames(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(screen(activity) instanceof SettingsFragment);

        // Settings was selected twice but is one back step.
        activity.onBackPressed();
        Device.idle();
        assertTrue(screen(activity) instanceof HistoryFragment);
        assertTrue(checked(activity, R.id.nav_history));
        activity.onBackPressed();
        Device.idle();
        assertTrue(screen(activity) instanceof MapFragment);
        assertEquals(activity.getString(R.string.app_name), activity.getTitle());
    }

    @Test
    public void drawerActionsStartIntentsAndCloseDrawer() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        drawer.openDrawer(GravityCompat.START, false);
        Device.idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // An action item closes the drawer just like a screen item does.
        select(activity, R.id.nav_rate);
        frames(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        Intent rate = shadowOf(activity).getNextStartedActivity();
        // This URI matches only if the package name is exactly calbera.gpsent.location.
        assertEquals("market://details?id=calbera.gpsent.location", rate.getDataString());

        select(activity, R.id.nav_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The real send intent sits inside the chooser's EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("calbera.gpsent.location"));

        select(activity, R.id.nav_more);
        assertEquals("market://search?q=" + activity.getString(R.string.more_apps_query),
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Action items start activities but leave the map screen in place.
        assertTrue(screen(activity) instanceof MapFragment);
    }
}
