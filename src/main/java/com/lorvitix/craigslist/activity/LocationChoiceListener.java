package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.lorvitix.craigslist.state.Metro;
import com.lorvitix.craigslist.state.RecentMetros;

/**
 * Listens the click event in the location selection
 * dialog
 */
final class LocationChoiceListener
		implements DialogInterface.OnClickListener {
	/** the parent activity */
	private SearchActivity activity;
	
	/**
	 * Constructor with parent activity.
	 * 
	 * @param activity
	 */
	LocationChoiceListener(SearchActivity activity) {
		this.activity = activity;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see {@link DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)}.
	 */
	public void onClick(final DialogInterface dialog, final int which) {
	    //
	    // Saves the selected location to preferences
	    //
		final Metro item = (Metro)RecentMetros.loadRecent(activity).get(which);
		// which indexes the list from RecentMetros.loadRecent, so the dialog entries must be in
		// that same order.
		final SharedPreferences prefs = PreferenceManager.
				getDefaultSharedPreferences(activity);
		final Editor editor = prefs.edit();
		// Same keys as CityItemClickListener, so both selection paths store the location
		// identically.
		editor.putString("LOCATION_NAME", item.name);
		editor.putString("LOCATION_URL", item.url);
		editor.putString("STATE_NAME", item.state);
		editor.commit();
		
		// updates the recent metro store
		RecentMetros.addRecent(activity, item);
		
		// Refreshed after commit so the summary shows the newly chosen location.
		activity.refreshSummary();
	}
}
