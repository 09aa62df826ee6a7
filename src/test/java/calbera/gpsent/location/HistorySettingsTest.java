/*
 * Robolectric tests that drive the history and settings screens through MainActivity. open goes to
 * a screen through the drawer's selection handler; click and press work the preference dialogs.
 * Each check covers both the UI and the HistoryDatabase or Configuration state behind it. The
 * history test clears the table first so list positions match exactly the rows it adds.
 */
package calbera.gpsent.location;

import android.content.DialogInterface;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.appcompat.R.id;
import android.support.v7.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import calbera.gpsent.location.activities.MainActivity;
import calbera.gpsent.location.base.Configuration;
import calbera.gpsent.location.base.HistoryDatabase;
import calbera.gpsent.location.fragments.MapFragment;
import calbera.gpsent.location.fragments.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The history list and the settings. */
@RunWith(RobolectricTestRunner.class)
public class HistorySettingsTest {
    private static MainActivity open(int screen) {
        // Permissions and GPS are granted before the activity starts, so the map's checks pass
        // during setup.
        Device.allowAll();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(screen));
        // Fragment transactions and posted work only run once the main looper is idled.
        Device.idle();
        return activity;
    }

    private static AlertDialog click(Preference preference) {
        preference.performClick();
        // Returns the most recently shown dialog, so it must follow the click that opens one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the button's handler and any fragment change finish before the test checks
        // anything.
        Device.idle();
    }

    @Test
    public void historyListsOpensAndDeletesLocations() {
        HistoryDatabase database = HistoryDatabase.getInstance(Device.app());
        // An empty table makes positions 0 and 1 exactly the two rows added next.
        database.clear();
        HistoryDatabase.addLocation(Device.app(), new LatLng(1, 2));
        // Added last, so it is listed first; if both inserts share a millisecond the id tiebreak
        // still puts it first.
        HistoryDatabase.addLocation(Device.app(), new LatLng(3, 4));
        MainActivity activity = open(R.id.nav_history);
        ListView list = (ListView) activity.findViewById(android.R.id.list);

        View newest = list.getAdapter().getView(0, null, list);
        // getTitle prints the coordinates with seven decimals.
        assertEquals("3.0000000, 4.0000000", ((TextView) newest.findViewById(R.id.first)).getText().toString());
        assertTrue(((TextView) newest.findViewById(R.id.second)).getText().length() > 0);
        newest.findViewById(R.id.delete).performClick();
        // Deleting updates both the adapter and the table.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, database.getAll().size());

        // Clicking the remaining row, (1, 2), switches to the map centred there with its
        // coordinates in the info window.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Device.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof MapFragment);
        // Delta 0 because the camera target should be the stored latitude exactly.
        assertEquals(1, Device.map(activity).getCameraPosition().target.latitude, 0);
        // Child 1 of the info window holds the coordinates text.
        assertEquals("1.0000000, 2.0000000", Device.text(Device.infoWindow(activity), 1));
    }

    @Test
    public void settingsPickSpeedCleanHistoryAndOpenLocationSettings() {
        SettingsFragment settings = (SettingsFragment) open(R.id.nav_settings).getSupportFragmentManager().findFragmentById(R.id.frame);
        Preference speed = settings.findPreference("speed");
        // The summary converts at 3.6 km/h per m/s, so 5 gives 18.0 and 10 gives 36.0.
        assertEquals("5 m/s | 18.0 km/h", speed.getSummary());

        // Cancel keeps the speed; OK saves it and updates the summary.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            AlertDialog dialog = click(speed);
            ((NumberPicker) ((ViewGroup) ((ViewGroup) dialog.findViewById(id.custom)).getChildAt(0)).getChildAt(0)).setValue(10);
            press(dialog, button);
            assertEquals(button == DialogInterface.BUTTON_POSITIVE ? 10 : 5, Configuration.speed);
        }
        // Reloading from preferences proves that OK saved the value, not just set the static
        // field.
        Configuration.load(Device.app());
        assertEquals(10, Configuration.speed);
        assertEquals("10 m/s | 36.0 km/h", speed.getSummary());

        HistoryDatabase.addLocation(Device.app(), new LatLng(1, 2));
        // Cancel leaves the row added just above in place.
        press(click(settings.findPreference("clean_history")), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(HistoryDatabase.getInstance(Device.app()).getAll().size() > 0);
        press(click(settings.findPreference("clean_history")), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, HistoryDatabase.getInstance(Device.app()).getAll().size());

        settings.findPreference("open_location_settings").performClick();
        // Same settings action as LocationHelper.openGpsSettings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(Device.app()).getNextStartedActivity().getAction());
    }
}
