/*
 * Static helpers used across the app: store and share intents for the drawer, a GPS check and a
 * link to the location settings, starting and stopping services, thread naming, the foreground
 * notification for MockGpsService, the mock-permission error toast and a coordinate offset by
 * heading and distance. The only state is the thread counter, so the methods can be called
 * independently and in any order.
 */
package calbera.gpsent.location.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import calbera.gpsent.location.R;
import calbera.gpsent.location.activities.MainActivity;
import calbera.gpsent.location.services.MockGpsService;

import java.util.concurrent.atomic.AtomicInteger;

public class LocationHelper {
    private static final String CHANNEL_ID = "mock_location";
    /**
     * Shared by all callers so names don't repeat within a process; AtomicInteger gives concurrent
     * callers distinct numbers.
     */
    private static final AtomicInteger threadCounter = new AtomicInteger();

    private static void openMarket(Activity activity, String uri) {
        // Without a store app there is nothing to open, so the click does nothing.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException ignore) {
        }
    }

    public static void rateApp(Activity activity) {
        openMarket(activity, "market://details?id=" + activity.getPackageName());
    }

    public static void showMoreApps(Activity activity) {
        openMarket(activity, "market://search?q=" + activity.getString(R.string.more_apps_query));
    }

    public static void shareApp(Activity activity) {
        String appName = activity.getString(R.string.app_name);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        // The chooser wraps the send intent in an ACTION_CHOOSER intent and carries it in
        // EXTRA_INTENT.
        activity.startActivity(Intent.createChooser(intent, appName));
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Reports only the GPS provider's setting; network location being on doesn't count.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void openGpsSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK allows starting from a context that isn't an Activity, such as the Application
        // or a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isMockServiceRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name across the running services. From API 26 this list holds only the
        // caller's own services, which still covers MockGpsService as it belongs to this app.
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE))
            if (MockGpsService.class.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }

    public static void startService(Context context, Class<?> service) {
        // Plain startService; the class is a parameter, so callers choose which service.
        context.startService(new Intent(context, service));
    }

    public static void stopService(Context context, Class<?> service) {
        context.stopService(new Intent(context, service));
    }

    /**
     * A new name on every call, e.g. "LocationThread-1", so threads can be told apart.
     */
    public static String getThreadName() {
        // incrementAndGet returns 1 on the first call, so the first name is "LocationThread-1".
        return "LocationThread-" + threadCounter.incrementAndGet();
    }

    /**
     * MockGpsService's foreground notification; a tap opens MainActivity.
     */
    public static Notification buildNotification(Context context) {
        String appName = context.getString(R.string.app_name);
        // Channels exist from API 26 on; creating one again with the same id does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_LOW));
        }

        // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent. FLAG_IMMUTABLE exists
        // only from API 23, hence the check, and from API 31 a mutability flag is required.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 and an identical intent mean every call resolves to the same
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), flags);

        // The builder's channel id must match the channel created above on API 26 and up;
        // setOngoing stops the user from swiping the notification away.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(appName)
                .setContentText(context.getString(R.string.notification_text))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Tells the user to pick this app as the mock location app in the developer options.
     */
    public static void showMockError(Context context) {
        Toast.makeText(context, R.string.mock_error, Toast.LENGTH_LONG).show();
    }

    /**
     * The point distance degrees away along heading (0 north/up, 90 east/right).
     */
    public static LatLng offsetLatLng(double latitude, double longitude, int heading, float distance) {
        // Latitude and longitude degrees are scaled alike: heading 90 with distance 0.001 from
        // (10, 20) gives about (10, 20.001), since cos 90° is about 0 and sin 90° is 1.
        double radians = Math.toRadians(heading);
        return new LatLng(latitude + distance * Math.cos(radians), longitude + distance * Math.sin(radians));
    }
}
