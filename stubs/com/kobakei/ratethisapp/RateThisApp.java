// Stand-in for the RateThisApp library: counts app starts and asks for a store rating when due.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateThisApp {
    private static final String PREFS_NAME = "RateThisApp";
    private static final String KEY_FIRST_START = "first_start_time";
    private static final String KEY_START_COUNT = "start_count";
    private static final String KEY_ANSWERED = "answered";
    /**
     * The ten starts and seven days are fixed here, while the library's Config sets these limits,
     * which default to the same values.
     */
    private static final int MIN_START_COUNT = 10;
    private static final long MIN_DAYS_MILLIS = 7L * 24 * 60 * 60 * 1000;

    private static Callback callback;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void onStart(Context context) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains(KEY_FIRST_START))
            editor.putLong(KEY_FIRST_START, System.currentTimeMillis());
        editor.putInt(KEY_START_COUNT, preferences.getInt(KEY_START_COUNT, 0) + 1);
        editor.apply();
    }

    public static void setCallback(Callback callback) {
        RateThisApp.callback = callback;
    }

    public static boolean showRateDialogIfNeeded(final Context context) {
        final SharedPreferences preferences = getPreferences(context);
        long now = System.currentTimeMillis();
        if (preferences.getBoolean(KEY_ANSWERED, false))
            return false;
        if (preferences.getInt(KEY_START_COUNT, 0) < MIN_START_COUNT &&
                now - preferences.getLong(KEY_FIRST_START, now) < MIN_DAYS_MILLIS)
            return false;

        // The dialog texts are fixed English strings in this stub, while the library takes them
        // from its own string resources.
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("Do you like this app? Give it a rating in the store.")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException ignore) {
                        }
                        preferences.edit().putBoolean(KEY_ANSWERED, true).apply();
                        if (callback != null)
                            callback.onYesClicked();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        preferences.edit().putBoolean(KEY_ANSWERED, true).apply();
                        if (callback != null)
                            callback.onNoClicked();
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        postpone(preferences);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        postpone(preferences);
                    }
                })
                .show();
        return true;
    }

    // Later or cancel: the count and the seven days start again
    private static void postpone(SharedPreferences preferences) {
        preferences.edit()
                .putLong(KEY_FIRST_START, System.currentTimeMillis())
                .putInt(KEY_START_COUNT, 0)
                .apply();
        if (callback != null)
            callback.onCancelClicked();
    }

    public interface Callback {
        void onYesClicked();

        void onNoClicked();

        void onCancelClicked();
    }
}
