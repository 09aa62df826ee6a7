// Stand-in for Google Maps' SupportMapFragment: a support Fragment whose empty FrameLayout stands for the map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is an empty FrameLayout with nothing drawn in it, unlike the real
        // SupportMapFragment, whose view holds the rendered map.
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Copied first, since a callback may ask for the map again
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks)
            callback.onMapReady(getMap(view));
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        View view = getView();
        if (view == null)
            pendingCallbacks.add(callback);
        else
            callback.onMapReady(getMap(view));
    }

    private GoogleMap getMap(View view) {
        if (map == null)
            map = new GoogleMap((FrameLayout) view);

        return map;
    }
}
