package com.lorvitix.craigslist.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.lorvitix.craigslist.state.Listing;

/**
 * On item click listen. Called when the item has been clicked in the list view.
 */
final class CategoryItemClickListener
		implements OnItemClickListener {
	
	/** the parent activity */
	private CategoryActivity activity;
	
	CategoryItemClickListener(CategoryActivity activity) {
		this.activity = activity;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see {@link OnItemClickListener#onItemClick(AdapterView, View, int, long)}.
	 */
	public void onItemClick(AdapterView cp, View v, int pos, long id) {
		// Real categories are saved and close the screen. position == size is the extra row added
		// by CategoryAdapter.getCount.
		if (pos < activity.categoryList.size()) {
			final Listing category = (Listing)activity.categoryList.get(pos);
			activity.saveCategory(category);
			activity.finish();
			return;
		}
		// the row after the categories shows the grid
		activity.onShowGrid(activity.actionItem.getItemView());
	}
}
