/*
 * Handles a tap in a list dialog of regions. It shows the tapped name as a toast, stores it under
 * SELECTED_REGION in the default shared preferences, then has StateActivity retitle itself and
 * reload its list. options must be the same array the dialog displays, because the tapped index is
 * looked up in it.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * Listens to the click event in the region selection
 * dialog
 */
final class RegionChoiceListener
		implements DialogInterface.OnClickListener {
	/** the parent activity */
	private StateActivity activity;
	/** the set of options */
	private final CharSequence[] options;
	
	/**
	 * Constructor with activity and options.
	 * 
	 * @param activity
	 * @param options
	 */
	RegionChoiceListener(StateActivity activity, CharSequence[] options) {
		this.activity = activity;
		this.options = options;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see {@link DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)}.
	 */
	public void onClick(final DialogInterface dialog, final int item) {
	    // item is the index the dialog reports, and it must be within options.
	    Toast.makeText(activity.getApplicationContext(), options[item], Toast.LENGTH_SHORT).show();

	    //
	    // Saves the selected region to preferences
	    //
	    final String region = (String)this.options[item];
		// The cast assumes every option is a String. Any other CharSequence type throws
		// ClassCastException.
		final SharedPreferences prefs = PreferenceManager.
				getDefaultSharedPreferences(activity);
		final Editor editor = prefs.edit();
		// Overwrites any earlier choice; the key holds one region at a time.
		editor.putString("SELECTED_REGION", region);
		// commit writes synchronously, so the region is stored before the title and metro list are
		// refreshed.
		editor.commit();
		
		//
		// Updates UI
		//
		activity.setRegionTitle(region);
		// Called after setRegionTitle and after commit has returned, so the reload runs only once
		// the new region is already stored.
		activity.loadStates();
	}
}
