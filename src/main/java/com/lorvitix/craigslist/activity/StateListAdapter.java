package com.lorvitix.craigslist.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorvitix.craigslist.R;
import com.lorvitix.craigslist.state.Pair;

import java.util.List;

final class StateListAdapter extends ArrayAdapter {
	/** the parent Activity */
	private StateActivity activity;
	
	/**
	 * The constructor
	 * 
	 * @param activity
	 */
	public StateListAdapter(StateActivity activity, Context context, List objects) {
		super(context, 0, objects);
		this.activity = activity;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see {@link ArrayAdapter#getCount()}.
	 */
	@Override
	public int getCount() {
		return super.getCount();
	}
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see {@link ArrayAdapter#getView(int, View, ViewGroup)}.
	 */
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View row = null;
		
		if (convertView != null) {
			switch ( convertView.getId() ) {
			case R.id.row_category_list:
				row = convertView;
				break;
				
			default:
				row = null;
				break;
			}
		}
		if (row == null) {
			row = activity.getLayoutInflater().inflate(R.layout.row_metro_list, parent, false);
		}

		final TextView textView = (TextView)row.findViewById(R.id.row_metro_list_first);
		// Rows read activity.stateRegions while the count comes from the adapter's own list, so the two
		// must match in size and order.
		final Pair item = (Pair)activity.stateRegions.get(position);
		textView.setText(item.key);
		
		int bgrId;
		// Even rows use table_cell_bgr and odd rows use table_cell_var_bgr. The background is set
		// on every call since recycled rows keep the old one.
		if (position % 2 == 0) {
			bgrId = R.drawable.table_cell_bgr;
		} else {
			bgrId = R.drawable.table_cell_var_bgr;
		}
		row.setBackgroundDrawable(activity.getResources().getDrawable(bgrId));
		
		return row;
	}
	
}
