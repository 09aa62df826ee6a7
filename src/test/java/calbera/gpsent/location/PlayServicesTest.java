/*
 * Tests that analytics and ads depend on Google Play services being installed. Installing is done
 * by registering a package under that name, which is what the GoogleApiAvailability stub checks.
 * The analytics and ad stubs only write to the log, so every assertion reads ShadowLog.
 * Name-ascending order runs the analytics test first.
 */
package calbera.gpsent.location;

import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.support.design.widget.NavigationView;
import android.view.View;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import calbera.gpsent.location.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ads and analytics. Analytics runs first, while nothing has set up the tracker. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayServicesTest {
    /**
     * Registering this package name makes the GoogleApiAvailability stub return SUCCESS.
     */
    private static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(Device.app().getPackageManager()).installPackage(playServices);
    }

    /**
     * Counts the log lines the InterstitialAd stub writes on each show.
     */
    private static int shownInterstitials() {
        int shown = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.equals("Interstitial shown"))
                shown++;
        return shown;
    }

    @Test
    public void analyticsOnlyLogsWithoutPlayServicesThenSendsHits() {
        Robolectric.setupActivity(MainActivity.class);
        // Without Play services, the map_clicked event sent during setup is only logged and no hit
        // is sent.
        assertTrue(Device.logged("Event tracking not initialized [menu | map_clicked]"));
        assertFalse(Device.logged("Hit sent"));

        installPlayServices();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Calls the navigation handler directly with the history item, instead of tapping the
        // drawer.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_history));
        assertTrue(Device.logged("Hit sent [menu | history_clicked]"));
    }

    @Test
    public void playServicesShowTheBannerAndEverySeventhTeleportAnInterstitial() {
        installPlayServices();
        Device.allowAll();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View banner = activity.findViewById(R.id.ad_view);
        assertEquals(View.VISIBLE, banner.getVisibility());

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // After the rotation, ad_view is a different view that is still visible, so the banner is
        // set up again.
        assertNotSame(banner, activity.findViewById(R.id.ad_view));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());

        // Every seventh teleport shows the interstitial; closing it loads the next one.
        List<Integer> shownAt = new ArrayList<>();
        for (int teleport = 1; teleport <= 14; teleport++) {
            Device.tapMap(activity);
            Device.infoWindow(activity).performClick();
            // When the count rises, this teleport showed an interstitial. Two shows 7 apart are
            // expected over 14 teleports, for example at teleports 7 and 14.
            if (shownInterstitials() > shownAt.size())
                shownAt.add(teleport);
        }
        assertEquals(2, shownAt.size());
        assertEquals(7, shownAt.get(1) - shownAt.get(0));
    }
}
