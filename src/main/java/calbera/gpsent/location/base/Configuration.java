/*
 * Holds the app's shared settings as mutable static fields that any code reads and writes
 * directly, and persists them with save and load. load overwrites every persisted field and falls
 * back to the defaults for keys never saved, so in-memory changes not yet saved are lost on the
 * next load. updateInterval is left untouched by both methods.
 */
package calbera.gpsent.location.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * The app's settings, read and written directly as static fields. save and load keep all but
 * updateInterval in a SharedPreferences file.
 */
public class Configuration {
    private static final String PREFERENCES = "configuration";

    /**
     * Used both as the starting value and whenever load finds no saved coordinates.
     */
    private static final LatLng DEFAULT_LOCATION = new LatLng(48.8583701, 2.2944813);
    private static final float DEFAULT_ZOOM = 15;
    private static final int DEFAULT_SPEED = 5;

    public static LatLng location = DEFAULT_LOCATION;
    public static float zoom = DEFAULT_ZOOM;
    /** In m/s, from 1 to 25. */
    public static int speed = DEFAULT_SPEED;
    /** -1 means no saved position. */
    public static Point joystickPosition = new Point(-1, -1);
    /** In milliseconds; never saved. */
    public static long updateInterval = 500;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * apply writes in the background; the static fields already hold the new values, so readers
     * don't wait for it.
     */
    public static void save(Context context) {
        // Coordinates are stored as the raw bits of the double, so no precision is lost.
        getPreferences(context).edit()
                .putLong("latitude", Double.doubleToRawLongBits(location.latitude))
                .putLong("longitude", Double.doubleToRawLongBits(location.longitude))
                .putFloat("zoom", zoom)
                .putInt("speed", speed)
                .putInt("joystick_x", joystickPosition.x)
                .putInt("joystick_y", joystickPosition.y)
                .apply();
    }

    public static void load(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Both keys must exist, otherwise the default is used instead of a half-saved position;
        // because of this check the 0 defaults passed to getLong are never returned.
        if (preferences.contains("latitude") && preferences.contains("longitude"))
            location = new LatLng(
                    Double.longBitsToDouble(preferences.getLong("latitude", 0)),
                    Double.longBitsToDouble(preferences.getLong("longitude", 0)));
        else
            location = DEFAULT_LOCATION;
        // Zoom and speed come back exactly as saved, with no clamping to the documented speed
        // range.
        zoom = preferences.getFloat("zoom", DEFAULT_ZOOM);
        speed = preferences.getInt("speed", DEFAULT_SPEED);
        // A new Point replaces the old object, so references taken earlier keep the old
        // coordinates.
        joystickPosition = new Point(preferences.getInt("joystick_x", -1), preferences.getInt("joystick_y", -1));
    }
}
