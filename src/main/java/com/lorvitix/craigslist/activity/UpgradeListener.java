/*
 * Handles a dialog button on SearchActivity by opening the app's store page with an ACTION_VIEW
 * intent. No preference or activity state changes.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this app's store page from the upgrade prompt.
 */
final class UpgradeListener implements DialogInterface.OnClickListener {
    /** the parent activity */
	private SearchActivity activity;
	
	/**
	 * Constructor with parent activity.
	 * 
	 * @param activity
	 */
	UpgradeListener(SearchActivity activity) {
		this.activity = activity;
	}

	/**
	 * The address is the one AppDetailsPage checks the version on.
	 */
	public void onClick(DialogInterface dialog, int which) {
		// Built from getPackageName, so it always names the package the app is installed under.
		Uri uri = Uri.parse("https://market.android.com/details?id=" + activity.getPackageName());
		activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
