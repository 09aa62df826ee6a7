/*
 * Stores teleport history in an SQLite table behind one SQLiteOpenHelper instance shared by the
 * whole process. addLocation stamps each insert with the current wall-clock time. getAll reads the
 * rows back into immutable HistoryItem values, newest first. delete removes one row by id and
 * clear removes all rows. HistoryItem formats its coordinates and time for list display.
 */
package calbera.gpsent.location.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The teleport history: one row per saved location with the time it was added.
 */
public class HistoryDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "history.db";
    /**
     * Raising this makes onUpgrade run, which drops all existing history.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "history";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_LATITUDE = "latitude";
    private static final String COLUMN_LONGITUDE = "longitude";
    private static final String COLUMN_TIME = "time";

    /**
     * Created lazily in getInstance; that method is synchronized, so two threads can't each build
     * a helper.
     */
    private static HistoryDatabase instance;

    private HistoryDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized HistoryDatabase getInstance(Context context) {
        if (instance == null)
            instance = new HistoryDatabase(context.getApplicationContext());
        return instance;
    }

    public static void addLocation(Context context, LatLng latLng) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_LATITUDE, latLng.latitude);
        values.put(COLUMN_LONGITUDE, latLng.longitude);
        // Stored as epoch milliseconds; getAll sorts on it and getSubtitle turns it back into a
        // Date.
        values.put(COLUMN_TIME, System.currentTimeMillis());
        // insert returns -1 on failure instead of throwing, and the result is ignored here.
        getInstance(context).getWritableDatabase().insert(TABLE, null, values);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_LATITUDE + " REAL NOT NULL, "
                + COLUMN_LONGITUDE + " REAL NOT NULL, "
                + COLUMN_TIME + " INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards every row and rebuilds the schema; no data is carried over.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * All rows, newest first; rows added in the same millisecond keep their insertion order.
     */
    public List<HistoryItem> getAll() {
        List<HistoryItem> items = new ArrayList<>();
        // The projection order fixes the column indexes 0 to 3 read in the loop below.
        Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{COLUMN_ID, COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_TIME},
                null, null, null, null, COLUMN_TIME + " DESC, " + COLUMN_ID + " DESC");
        // The finally block closes the cursor even if a read throws.
        try {
            while (cursor.moveToNext())
                items.add(new HistoryItem(cursor.getLong(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getLong(3)));
        } finally {
            cursor.close();
        }
        return items;
    }

    public void delete(HistoryItem item) {
        // Matches on id only; if the row is already gone, nothing is deleted and no error is
        // raised.
        getWritableDatabase().delete(TABLE, COLUMN_ID + " = ?", new String[]{String.valueOf(item.getId())});
    }

    public void clear() {
        // A null where-clause removes every row; AUTOINCREMENT still never reuses the ids of
        // deleted rows.
        getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * Immutable snapshot of one row, built in getAll from the cursor's columns.
     */
    public static class HistoryItem {
        private final long id;
        private final double latitude;
        private final double longitude;
        private final long time;

        HistoryItem(long id, double latitude, double longitude, long time) {
            this.id = id;
            this.latitude = latitude;
            this.longitude = longitude;
            this.time = time;
        }

        public long getId() {
            return id;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        /**
         * The coordinates as the map's marker snippet prints them, e.g. "1.5000000, 2.0000000".
         */
        public String getTitle() {
            // Locale.US keeps the decimal separator a dot whatever the device locale; seven
            // decimals turn (3, 4) into "3.0000000, 4.0000000".
            return String.format(Locale.US, "%.7f, %.7f", latitude, longitude);
        }

        /**
         * When the location was added, in the default locale's date and time format.
         */
        public String getSubtitle() {
            // Also uses the device's default time zone, so the same row can read differently on
            // another device.
            return DateFormat.getDateTimeInstance().format(new Date(time));
        }
    }
}
