// Stand-in for Google Maps' GoogleMap: keeps camera and markers, no rendering.
package com.google.android.gms.maps;

import android.location.Location;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final FrameLayout mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 0;
    private boolean myLocationEnabled;
    private LocationSource activeSource;
    private Location myLocation;
    private View infoWindow;
    private OnMapClickListener mapClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(FrameLayout mapView) {
        this.mapView = mapView;
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every ACTION_UP counts as a click, even at the end of a drag, and the camera
                // never pans. The real map pans on drags.
                if (event.getAction() == MotionEvent.ACTION_UP && mapClickListener != null)
                    mapClickListener.onMapClick(pointAt(event.getX(), event.getY()));
                return true;
            }
        });
    }

    /**
     * Web Mercator: the world is 256 * 2^zoom px wide and the camera target sits at the view's
     * centre.
     */
    private LatLng pointAt(float x, float y) {
        double worldSize = 256 * Math.pow(2, zoom);
        double sinLat = Math.sin(Math.toRadians(target.latitude));
        double targetX = (target.longitude + 180) / 360 * worldSize;
        double targetY = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;

        double worldX = targetX + x - mapView.getWidth() / 2.0;
        double worldY = targetY + y - mapView.getHeight() / 2.0;

        double longitude = worldX / worldSize * 360 - 180;
        longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize))));
        return new LatLng(latitude, longitude);
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        if (update.zoom != null)
            zoom = update.zoom;

        // The idle listener runs inside moveCamera here. The real map calls it later, after the
        // movement has finished.
        if (cameraIdleListener != null)
            cameraIdleListener.onCameraIdle();
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
        removeInfoWindow();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean setIndoorEnabled(boolean enabled) {
        // Always true here. The real method returns whether indoor maps could be enabled.
        return true;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        // Always true here. The real method returns false when the style cannot be parsed.
        return true;
    }

    public void setLocationSource(final LocationSource source) {
        if (activeSource != null)
            activeSource.deactivate();
        activeSource = null;

        // The source is activated only if my-location was already enabled. The real map also
        // activates it when the layer is enabled later.
        if (myLocationEnabled && source != null) {
            activeSource = source;
            source.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // A source that was replaced is ignored
                    if (activeSource == source)
                        myLocation = location;
                }
            });
        }
    }

    public Location getMyLocation() {
        return myLocation;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    // No marker is drawn to be tapped, so the listener is never called.
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /**
     * Called by Marker.showInfoWindow(): shows its title and snippet over the map, replacing any
     * earlier info window.
     */
    public void showInfoWindow(final Marker marker, String titleText, String snippetText) {
        removeInfoWindow();

        LinearLayout window = new LinearLayout(mapView.getContext());
        window.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(mapView.getContext());
        title.setText(titleText);
        window.addView(title);
        TextView snippet = new TextView(mapView.getContext());
        snippet.setText(snippetText);
        window.addView(snippet);
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (infoWindowClickListener != null)
                    infoWindowClickListener.onInfoWindowClick(marker);
            }
        });

        mapView.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        infoWindow = window;
    }

    private void removeInfoWindow() {
        if (infoWindow != null)
            mapView.removeView(infoWindow);
        infoWindow = null;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }
}
