package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

/**
 * Dialog listener that does nothing on click.
 */
final class CancelDialogListener implements DialogInterface.OnClickListener {
    /** the parent activity */
	private SearchActivity activity;
	
	/**
	 * Constructor with parent activity.
	 * 
	 * @param activity
	 */
	CancelDialogListener(SearchActivity activity) {
		this.activity = activity;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see {@link android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)}.
	 */
	public void onClick(DialogInterface dialog, int which) {
		
	}
}
