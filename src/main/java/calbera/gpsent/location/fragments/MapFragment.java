/*
 * Shows a Google map where the user picks a point by tapping or searching. Tapping the marker's
 * info window "teleports": it saves the point as the current location, adds it to history and
 * starts the mock GPS service. onResume chains three checks: location permissions, overlay
 * permission and GPS enabled. Each runs only if the one before it passed, and the rate dialog can
 * appear only after all three. The map is set up asynchronously, so it stays null until
 * onMapReady, and callers outside that callback check for null. The floating button stops the
 * service and is shown only while the service runs.
 */
package calbera.gpsent.location.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.kobakei.ratethisapp.RateThisApp;

import calbera.gpsent.location.R;
import calbera.gpsent.location.analytics.AnalyticsEvent;
import calbera.gpsent.location.base.Configuration;
import calbera.gpsent.location.base.HistoryDatabase;
import calbera.gpsent.location.base.LocationHelper;
import calbera.gpsent.location.base.MapOverlayFactory;
import calbera.gpsent.location.util.AdManager;
import calbera.gpsent.location.util.LocationSearch;
import calbera.gpsent.location.services.MockGpsService;

import java.util.Locale;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class MapFragment extends Fragment implements LocationSearch.OnLocationSelectedListener {
    /**
     * Both location permissions are always requested together, with request code 1.
     */
    private static final String[] LOCATION_PERMISSIONS = new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION};

    private FloatingActionButton fab;
    private GoogleMap map;
    private Context context;

    // True when a rationale should be shown for every location permission
    private boolean shouldShowLocationPermissionRationale() {
        // Starts true and is ANDed for each permission, so one permission without a rationale
        // makes the result false. Example: coarse true and fine false gives false.
        boolean result = true;
        for (String permission : LOCATION_PERMISSIONS)
            result &= shouldShowRequestPermissionRationale(permission);

        return result;
    }

    /**
     * Returns true once both permissions are granted, after starting map setup. Returns false
     * after asking for them or showing the dialog, which stops onResume's later checks.
     */
    private boolean requestLocationPermissions() {
        if (ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                return true;
            else if (shouldShowLocationPermissionRationale())
                requestPermissions(LOCATION_PERMISSIONS, 1);
            else
                new AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setTitle(R.string.dialog_location_title)
                        .setMessage(R.string.dialog_location_message)
                        .setPositiveButton(R.string.dialog_button_continue, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                requestPermissions(LOCATION_PERMISSIONS, 1);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancel closes the whole host activity, not just the dialog.
                                getActivity().finish();
                            }
                        })
                        .setNeutralButton(R.string.dialog_button_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + context.getPackageName()));
                                // The settings page opens in its own task and is not kept in
                                // history or recents; returning from it triggers onResume, which
                                // checks the permissions again.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                context.startActivity(intent);
                            }
                        })
                        .show();

            // Permissions are still missing, so the map is not initialised here. onResume() calls
            // this again on the next resume.
            return false;
        }

        // Reached on every resume that has both permissions, so getMapAsync is called again and
        // onMapReady reapplies all listeners and the saved camera position.
        initMap();
        return true;
    }

    /**
     * Clears everything on the map, then adds one marker with its info window open. Locale.US
     * keeps a dot as the decimal sign, so (1.5, -0.25) shows "1.5000000, -0.2500000".
     */
    private void showLocation(LatLng latLng, boolean zoom) {
        // newLatLng only pans; the current zoom level is kept.
        if (zoom)
            map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        map.clear();
        map.addMarker(new MarkerOptions()
                .position(latLng)
                .title(getString(R.string.click_to_teleport_here))
                .snippet(String.format(Locale.US, "%.7f, %.7f", latLng.latitude, latLng.longitude)))
                .showInfoWindow();
    }

    /**
     * When GPS is off it opens the GPS settings and returns false, so onResume skips the rate
     * dialog this time.
     */
    private boolean ensureGpsEnabled() {
        if (!LocationHelper.isGpsEnabled(context)) {
            LocationHelper.openGpsSettings(context);
            return false;
        }

        return true;
    }

    /**
     * Below Android M, or when overlays are already allowed, there is nothing to ask. Otherwise it
     * shows the dialog and returns false, and the next resume checks again.
     */
    private boolean ensureOverlayPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context))
            return true;

        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(R.string.dialog_overlay_title)
                .setMessage(R.string.dialog_overlay_message)
                .setPositiveButton(R.string.dialog_button_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            startActivityForResult(new Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + context.getPackageName())),
                                    2);
                    }
                })
                .show();

        return false;
    }

    private void initMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                try {
                    // A missing style resource throws NotFoundException, which is ignored, so the
                    // default map style stays.
                    map.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style));
                } catch (Resources.NotFoundException ignore) {
                }
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.setIndoorEnabled(false);
                //noinspection ResourceType
                map.setMyLocationEnabled(ActivityCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                // While the mock service runs, the my-location dot comes from MapOverlayFactory's
                // source; null restores the map's built-in provider.
                map.setLocationSource(LocationHelper.isMockServiceRunning(context) ? MapOverlayFactory.getLocationSource() : null);
                // The camera starts at the saved location and zoom.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(Configuration.location, Configuration.zoom));
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        showLocation(latLng, false);
                    }
                });
                // Only the zoom is saved whenever the camera settles; the saved location changes
                // only on teleport.
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        Configuration.zoom = map.getCameraPosition().zoom;
                        Configuration.save(context);
                    }
                });
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Returning false keeps the map's default marker-click behaviour, which
                        // opens the info window used for teleporting.
                        return false;
                    }
                });
                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // The marker is removed first. The point is saved to Configuration and
                        // history before the service is started and the location source is
                        // swapped.
                        map.clear();
                        Configuration.location = marker.getPosition();
                        Configuration.save(context);
                        HistoryDatabase.addLocation(context, Configuration.location);
                        // Starts the service only if it is not already running; while it runs,
                        // later teleports only change the saved location.
                        if (!LocationHelper.isMockServiceRunning(context))
                            LocationHelper.startService(context, MockGpsService.class);
                        map.setLocationSource(MapOverlayFactory.getLocationSource());
                        fab.setVisibility(View.VISIBLE);

                        AdManager.maybeShowInterstitial();
                        AdManager.trackEvent(AnalyticsEvent.MAP_TELEPORT_CLICKED);
                    }
                });
                // The arguments come from MainActivity.navigateTo and hold this key only when the
                // map was opened from history. The marker and camera move come after the camera
                // move to the saved location, so they take its place.
                Bundle args = getArguments();
                if (args != null && args.containsKey("extra_history_item_latlng"))
                    showLocation(args.getParcelable("extra_history_item_latlng"), true);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is not invoked, and the search item is never
        // added.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_map, menu);

        // LocationSearch is bound to the search item with this fragment as listener, so a chosen
        // result arrives in onLocationSelected.
        LocationSearch.show(context, menu.findItem(R.id.search), this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = view.getContext();

        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map can still be null if the button is pressed before onMapReady, so only
                // the location-source reset is guarded.
                if (LocationHelper.isMockServiceRunning(context))
                    LocationHelper.stopService(context, MockGpsService.class);
                if (map != null)
                    map.setLocationSource(null);
                fab.setVisibility(View.GONE);

                AdManager.trackEvent(AnalyticsEvent.MAP_STOP_BUTTON_CLICKED);
            }
        });
    }

    @Override
    public void onLocationSelected(LatLng latLng) {
        // A result chosen before the map is ready is dropped and not tracked.
        if (map != null) {
            showLocation(latLng, true);

            AdManager.trackEvent(AnalyticsEvent.MAP_SEARCH_RESULT_CLICKED);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The && chain stops at the first failing check. The callback and the "shown" event happen
        // only when the rate library reports that it displayed its dialog.
        if (requestLocationPermissions() && ensureOverlayPermission() && ensureGpsEnabled() && RateThisApp.showRateDialogIfNeeded(context)) {
            RateThisApp.setCallback(new RateThisApp.Callback() {
                @Override
                public void onYesClicked() {
                    AdManager.trackEvent(AnalyticsEvent.RATE_APP_DIALOG_YES_BUTTON_CLICKED);
                }

                @Override
                public void onNoClicked() {
                    AdManager.trackEvent(AnalyticsEvent.RATE_APP_DIALOG_NO_BUTTON_CLICKED);
                }

                @Override
                public void onCancelClicked() {
                    AdManager.trackEvent(AnalyticsEvent.RATE_APP_DIALOG_CANCEL_BUTTON_CLICKED);
                }
            });

            AdManager.trackEvent(AnalyticsEvent.RATE_APP_DIALOG_SHOWN);
        }

        // Recomputed on every resume, so the button matches the service state even if the service
        // was stopped elsewhere.
        fab.setVisibility(LocationHelper.isMockServiceRunning(context) ? View.VISIBLE : View.GONE);
    }
}
