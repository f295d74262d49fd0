package com.lorvitix.craigslist.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

/**
 * On item click listen. Called when the item has been clicked in the list view.
 */
final class PostSelectionItemClickListener
		implements OnItemClickListener {
	
	/** the parent activity */
	private PostSelectionActivity activity;
	
	/**
	 * Constructor with parent activity
	 * 
	 * @param activity
	 */
	PostSelectionItemClickListener(PostSelectionActivity activity) {
		this.activity = activity;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see {@link OnItemClickListener#onItemClick(AdapterView, View, int, long)}.
	 */
	public void onItemClick(AdapterView cp, View v, int pos, long id) {
		// Positions beyond the item list are ignored, so openPostItem only receives an index into
		// items.
		if (pos < activity.items.size()) {
			activity.openPostItem(pos);
		}
	}
}
