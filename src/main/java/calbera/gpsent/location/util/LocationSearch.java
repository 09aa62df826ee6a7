/*
 * Turns a toolbar SearchView into a place search whose suggestions come from the geocoder. Text
 * changes are debounced through handler messages, geocodeQuery runs on the shared search thread,
 * and results are posted back to the SearchView's thread to replace the adapter's cursor. Picking
 * a suggestion reports its coordinates. The instance is reachable only through the listeners it
 * installs on the SearchView.
 */
package calbera.gpsent.location.util;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.google.android.gms.maps.model.LatLng;

import calbera.gpsent.location.adapter.SuggestionAdapter;
import calbera.gpsent.location.base.AddressList;
import calbera.gpsent.location.base.LocationHelper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationSearch {
	private final SearchView searchView;
	private final SuggestionAdapter suggestionAdapter;
	private final OnLocationSelectedListener listener;
	private final Geocoder geocoder;
	private final Handler handler;
	/**
	 * Static, so every LocationSearch reuses the same thread; it is started once and not quit
	 * here.
	 */
	private static HandlerThread searchThread;

	private LocationSearch(Context context, final MenuItem item, OnLocationSelectedListener listener) {
		suggestionAdapter = new SuggestionAdapter(context, new AddressList());
		geocoder = new Geocoder(context, Locale.getDefault());
		// Geocoding runs on one dedicated looper thread, shared by every search, so its blocking
		// lookups stay off the UI thread.
		if (searchThread == null) {
			searchThread = new HandlerThread(LocationHelper.getThreadName());
			searchThread.start();
		}

		handler = new Handler(searchThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				geocodeQuery((String) message.obj);
			}
		};

		searchView = setupSearchView(item);
		this.listener = listener;
	}

	private SearchView setupSearchView(final MenuItem item) {
		final SearchView searchView = (SearchView) item.getActionView();
		searchView.setSuggestionsAdapter(suggestionAdapter);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				synchronized (handler) {
					// Removing pending code-100 messages first means a submit replaces any
					// debounced query still waiting.
					handler.removeMessages(100);
					handler.sendMessage(handler.obtainMessage(100, s));
				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				synchronized (handler) {
					handler.removeMessages(100);
					// Each keystroke cancels the pending lookup and schedules a new one 750 ms
					// out, so only text left unchanged for 750 ms is geocoded.
					handler.sendMessageDelayed(handler.obtainMessage(100, s), 750);
				}
				return true;
			}
		});

		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int i) {
				// Returning true claims the event, so SearchView does not apply its own handling.
				return true;
			}

			@Override
			public boolean onSuggestionClick(int i) {
				Cursor cursor = suggestionAdapter.getCursor();
				// The selected row's latitude and longitude columns become the chosen point; the
				// search collapses whether or not the row exists.
				if (cursor.moveToPosition(i)) {
					double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
					double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
					if (listener != null) {
						listener.onLocationSelected(new LatLng(latitude, longitude));
					}
				}
				MenuItemCompat.collapseActionView(item);
				return true;
			}
		});
		return searchView;
	}

	public static void show(Context context, MenuItem menuItem, OnLocationSelectedListener listener) {
		new LocationSearch(context, menuItem, listener);
	}

	private void geocodeQuery(final String query) {
		if (!Geocoder.isPresent()) {
			return;
		}
		try {
			// At most 20 matches are requested; the call blocks, which is why it runs on the
			// search thread.
			final List<Address> addresses = geocoder.getFromLocationName(query, 20);
			// No matches, a missing geocoder or an IOException all leave the current suggestions
			// in place.
			if (addresses == null || addresses.isEmpty()) {
				return;
			}
			searchView.post(new Runnable() {
				@Override
				public void run() {
					// changeCursor swaps in the new rows and closes the previous cursor.
					suggestionAdapter.changeCursor(new AddressList(addresses));
				}
			});
		} catch (IOException ignore) {

		}
	}

	public interface OnLocationSelectedListener {
		void onLocationSelected(LatLng point);
	}
}
