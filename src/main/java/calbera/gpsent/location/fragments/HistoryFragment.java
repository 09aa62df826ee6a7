/*
 * Lists the saved locations from the history database. When a row is tapped, it sends the row's
 * coordinates in a local broadcast with action "action_history_item_clicked", which MainActivity
 * answers by opening the map there. onViewCreated stores the context and the adapter that
 * onItemClick later needs.
 */
package calbera.gpsent.location.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.android.gms.maps.model.LatLng;

import calbera.gpsent.location.R;
import calbera.gpsent.location.adapter.HistoryAdapter;
import calbera.gpsent.location.analytics.AnalyticsEvent;
import calbera.gpsent.location.base.HistoryDatabase;
import calbera.gpsent.location.util.AdManager;

public class HistoryFragment extends ListFragment implements AdapterView.OnItemClickListener {
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = view.getContext();

        // The rows are read once, when the view is created; later changes such as clearing history
        // in settings appear only when the view is rebuilt.
        setListAdapter(new HistoryAdapter(context, HistoryDatabase.getInstance(context).getAll()));
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The position indexes the adapter directly, and the cast expects each adapter item to be
        // a HistoryDatabase.HistoryItem.
        HistoryDatabase.HistoryItem item = (HistoryDatabase.HistoryItem) getListAdapter().getItem(i);
        Intent intent = new Intent("action_history_item_clicked");
        intent.putExtra("extra_history_item_latlng", new LatLng(item.getLatitude(), item.getLongitude()));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        AdManager.trackEvent(AnalyticsEvent.HISTORY_ITEM_CLICKED);
    }
}
