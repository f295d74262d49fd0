package com.lorvitix.craigslist.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.lorvitix.craigslist.state.Metro;
import com.lorvitix.craigslist.state.RecentMetros;

/**
 * Called when the item has been clicked in the list view.
 */
final class CityItemClickListener
		implements OnItemClickListener {
	
	/** the parent activity */
	private CityActivity activity;
	
	/**
	 * Constructor with parent activity.
	 * 
	 * @param activity
	 */
	CityItemClickListener(CityActivity activity) {
		this.activity = activity;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see {@link OnItemClickListener#onItemClick(AdapterView, View, int, long)}.
	 */
	public void onItemClick(AdapterView cp, View v, int pos, long id) {
		// Clicks past the end of metros are ignored.
		if (pos < activity.metros.size()) {
			final Metro item = (Metro)activity.metros.get(pos);
			// Non-default entries are selected and close the screen. Default entries open another
			// CityActivity for that metro.
			if (!item.isDefault) {
				//
				// An open/select request is issued.
				//
				final SharedPreferences prefs = PreferenceManager.
						getDefaultSharedPreferences(activity);
				final Editor editor = prefs.edit();
				// Uses the same keys LocationChoiceListener writes, so both paths store the
				// location identically.
				editor.putString("LOCATION_NAME", item.name);
				editor.putString("LOCATION_URL", item.url);
				editor.putString("STATE_NAME", item.state);
				editor.commit();
				
				// Recorded as recent after the preferences are committed, then the screen closes.
				RecentMetros.addRecent(activity, item);
				activity.finish();
				
			} else {
				//
				// A details request is issued.
				//
				final Intent intent = new Intent(activity, CityActivity.class);
				final Bundle bundle = new Bundle();
				bundle.putString("MetroItem.name", item.name);
				bundle.putString("MetroItem.url", item.url);
				bundle.putString("MetroItem.state", item.state);
				bundle.putString("MetroItem.region", item.region);
				intent.putExtras(bundle);
				// Request code 100, the same code StateItemClickListener uses for CityActivity.
				activity.startActivityForResult(intent, 100);
			}
		}
	}
}
