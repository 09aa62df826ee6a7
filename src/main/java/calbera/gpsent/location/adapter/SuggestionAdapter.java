/*
 * Renders geocoder suggestion rows from a cursor: newView inflates the item layout, and bindView,
 * which also runs on recycled views, copies the cursor's first_line and second_line columns into
 * the two text views.
 */
package calbera.gpsent.location.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import calbera.gpsent.location.R;

public class SuggestionAdapter extends CursorAdapter {
	public SuggestionAdapter(Context context, Cursor cursor) {
		// false turns off automatic requery; new results arrive as whole new cursors.
		super(context, cursor, false);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.first))
				.setText(cursor.getString(cursor.getColumnIndex("first_line")));
		((TextView) view.findViewById(R.id.second))
				.setText(cursor.getString(cursor.getColumnIndex("second_line")));
	}
}
