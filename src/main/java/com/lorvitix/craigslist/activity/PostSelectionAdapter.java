/*
 * Shows one row per FormOption in the activity's items, with its title as the text and alternating
 * backgrounds; PostSelectionItemClickListener maps the same positions back to openPostItem.
 */
package com.lorvitix.craigslist.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorvitix.craigslist.R;
import com.lorvitix.craigslist.state.FormOption;

import java.util.List;

/**
 * Custom array adapter for the post selection list.
 */
final class PostSelectionAdapter
		extends ArrayAdapter {
	
	/** the parent Activity */
	private PostSelectionActivity activity;
	
	/**
	 * The constructor
	 * 
	 * @param activity
	 */
	public PostSelectionAdapter(PostSelectionActivity activity, Context context, List objects) {
		super(context, 0, objects);
		this.activity = activity;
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
			// A recycled view is kept only if its id equals row_category_list; otherwise a
			// row_post_selection_list row is inflated.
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
			row = activity.getLayoutInflater().inflate(R.layout.row_post_selection_list, parent, false);
		}

		final TextView textView = (TextView)row.findViewById(R.id.row_post_selection_list_first);
		// Read from activity.items by position, so that list must match the one given to the
		// constructor.
		final FormOption item = (FormOption)activity.items.get(position);
		textView.setText(item.title);

		int rowId;
		// Even rows get table_cell_bgr and odd rows table_cell_var_bgr.
		if (position % 2 == 0) {
			rowId = R.drawable.table_cell_bgr;
		} else {
			rowId = R.drawable.table_cell_var_bgr;
		}
		row.setBackgroundDrawable(activity.getResources().getDrawable(rowId));
		
		return row;
	}
	
}
