package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

/**
 * Saves the settings and closes the screen.
 */
final class SaveDialogListener implements DialogInterface.OnClickListener {
    /** the parent activity */
	private SearchSettingActivity activity;
	
    /**
     * The constructor
     * 
     * @param activity the parent activity
     */
	SaveDialogListener(SearchSettingActivity activity) {
		this.activity = activity;
	}

    /**
     * Handles the event.
     */
	public void onClick(DialogInterface dialog, int which) {
		// Settings are saved before finish so the edited values are not dropped.
		activity.persistSettings();
    	activity.finish();		
	}
}
