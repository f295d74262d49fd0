package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

/**
 * Dialog listener that does nothing on click.
 */
final class NoOpDialogListener implements DialogInterface.OnClickListener {
    /** the parent activity */
	private SearchActivity activity;
	
	/**
	 * Constructor with parent activity.
	 * 
	 * @param activity
	 */
	NoOpDialogListener(SearchActivity activity) {
		this.activity = activity;
	}

	/**
	 * Does nothing. 
	 */
	public void onClick(DialogInterface dialog, int which) {
	}

}
