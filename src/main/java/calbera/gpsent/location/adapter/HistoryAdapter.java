/*
 * Shows saved history entries as list rows, each with a title, a subtitle and a delete button.
 * getView inflates a row only when no recycled view is offered, caching its child views in a
 * ViewHolder tag, then binds the current item. Deleting removes the entry from the database and
 * from the list given to the constructor, then redraws the list.
 */
package calbera.gpsent.location.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import calbera.gpsent.location.R;
import calbera.gpsent.location.analytics.AnalyticsEvent;
import calbera.gpsent.location.base.HistoryDatabase;
import calbera.gpsent.location.util.AdManager;

import java.util.List;

public class HistoryAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The same list object the caller passed in; deletions mutate it, so the caller's list shrinks
	 * too.
	 */
	private List<HistoryDatabase.HistoryItem> items;

	public HistoryAdapter(Context context, List<HistoryDatabase.HistoryItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		final HistoryDatabase.HistoryItem item = (HistoryDatabase.HistoryItem) getItem(i);

		if (view == null) {
			view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.history, viewGroup, false);

			ViewHolder viewHolder     = new ViewHolder();
			viewHolder.titleView      = view.findViewById(R.id.first);
			viewHolder.subtitleView   = view.findViewById(R.id.second);
			viewHolder.deleteButton   = view.findViewById(R.id.delete);

			view.setTag(viewHolder);
		}

		// A recycled view carries the holder set when it was first inflated, so the findViewById
		// lookups happen once per row view.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		viewHolder.titleView.setText(item.getTitle());
		viewHolder.subtitleView.setText(item.getSubtitle());
		// The listener is replaced on every bind so a recycled button deletes the item it now
		// shows, not the one it first displayed.
		viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				HistoryDatabase.getInstance(view.getContext()).delete(item);
				items.remove(item);
				notifyDataSetChanged();
				AdManager.trackEvent(AnalyticsEvent.HISTORY_DELETE_BUTTON_CLICKED);
			}
		});

		return view;
	}

	private static class ViewHolder {
		TextView titleView;
		TextView subtitleView;
		ImageButton deleteButton;
	}
}
