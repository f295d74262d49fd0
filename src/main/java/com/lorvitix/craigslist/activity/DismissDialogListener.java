/*
 * Dialog button handler that closes the search setting screen without calling persistSettings,
 * unlike SaveDialogListener.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
	
	private SearchSettingActivity activity;
	
	DismissDialogListener(SearchSettingActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
    	//
    	// closes the screen
    	//
    	activity.finish();		
	}
}
