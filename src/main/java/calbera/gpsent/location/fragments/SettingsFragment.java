/*
 * Preference screen loaded from R.xml.preferences, with click handlers for the joystick speed,
 * clearing history and opening the system location settings. The handlers are attached again on
 * each resume and use the context stored in onViewCreated. Speed changes go into
 * Configuration.speed and are saved at once, and the summary is refreshed.
 */
package calbera.gpsent.location.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import calbera.gpsent.location.R;
import calbera.gpsent.location.analytics.AnalyticsEvent;
import calbera.gpsent.location.base.Configuration;
import calbera.gpsent.location.base.HistoryDatabase;
import calbera.gpsent.location.util.AdManager;

import java.util.Locale;

public class SettingsFragment extends PreferenceFragmentCompat {
    private Context context;

    /**
     * Converts m/s to km/h by multiplying by 3.6, so 5 gives "5 m/s | 18.0 km/h". Locale.US keeps
     * the decimal dot.
     */
    private static String formatSpeed(int speed) {
        return String.format(Locale.US, "%d m/s | %.1f km/h", speed, 3.6 * speed);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = view.getContext();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The keys must match those in R.xml.preferences, since findPreference returns null for an
        // unknown key.
        final Preference speedPreference = findPreference("speed");
        // The summary is rebuilt from the saved speed on each resume.
        speedPreference.setSummary(formatSpeed(Configuration.speed));
        speedPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final NumberPicker picker = new NumberPicker(context);
                // The speed can be chosen only from 1 to 25 m/s; NumberPicker.setValue clamps a
                // stored value outside that range to the nearer end.
                picker.setMinValue(1);
                picker.setMaxValue(25);
                picker.setValue(Configuration.speed);

                // Wrapping the picker in a FrameLayout with centre gravity centres it in the
                // dialog at its natural size.
                FrameLayout container = new FrameLayout(context);
                container.addView(picker,
                        new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER));

                new AlertDialog.Builder(context)
                        .setTitle(preference.getTitle() + " (m/s)")
                        .setView(container)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // Only OK saves; cancel leaves Configuration.speed as it was. The
                                // summary updates immediately without waiting for a resume.
                                Configuration.speed = picker.getValue();
                                Configuration.save(context);
                                speedPreference.setSummary(formatSpeed(Configuration.speed));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();

                // Tracked when the dialog opens, whether or not a value is then saved.
                AdManager.trackEvent(AnalyticsEvent.SETTINGS_JOYSTICK_SPEED_CLICKED);
                return true;
            }
        });

        findPreference("clean_history").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(context)
                        .setTitle(preference.getTitle())
                        .setMessage(R.string.dialog_delete_message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // Wipes history only on "yes"; "no" just closes the dialog.
                                HistoryDatabase.getInstance(context).clear();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();

                AdManager.trackEvent(AnalyticsEvent.SETTINGS_DELETE_HISTORY_CLICKED);
                return true;
            }
        });

        findPreference("open_location_settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // If no activity handles location settings, the exception is ignored and nothing
                // opens; the event is tracked either way.
                try {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException ignore) {
                }

                AdManager.trackEvent(AnalyticsEvent.SETTINGS_OPEN_LOCATION_SETTINGS_CLICKED);
                return true;
            }
        });
    }
}
