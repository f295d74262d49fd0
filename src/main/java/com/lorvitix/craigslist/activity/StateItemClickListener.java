package com.lorvitix.craigslist.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.lorvitix.craigslist.state.Pair;

/**
 * Opens the city list of the clicked state.
 */
final class StateItemClickListener
		implements OnItemClickListener {
	
	/** the parent activity */
	private StateActivity activity;
	
	/**
	 * Constructor with parent activity.
	 * 
	 * @param activity
	 */
	StateItemClickListener(StateActivity activity) {
		this.activity = activity;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see {@link OnItemClickListener#onItemClick(AdapterView, View, int, long)}.
	 */
	public void onItemClick(AdapterView cp, View v, int pos, long id) {
		// Clicks past the end of stateRegions are ignored.
		if (pos < activity.stateRegions.size()) {
			final Pair item = (Pair)activity.stateRegions.get(pos);
			final Intent intent = new Intent(activity, CityActivity.class);
			final Bundle bundle = new Bundle();
			// CityActivity receives only the state key under "state". StateListAdapter shows the
			// same key as the row text.
			bundle.putString("state", item.key);
			intent.putExtras(bundle);
			// Request code 100 is shared with CityItemClickListener.
			activity.startActivityForResult(intent, 100);
		}
	}
}
