package com.lorvitix.craigslist.activity;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;

/**
 * Listens the click events of the check box with the
 * label "Has image?".
 */
final class CheckBoxClickListener implements OnClickListener {
    /** the parent activity */
	private SearchSettingActivity activity;
	
    /**
     * The constructor
     * 
     * @param activity
     */
	CheckBoxClickListener(SearchSettingActivity activity) {
		this.activity = activity;
	}

    /**
     * Handles the event.
     */
	public void onClick(View v) {
		final CheckBox view = (CheckBox)v;
		// Stored as an int flag: 1 when checked, 0 otherwise. SearchSettingAdapter treats 0 as
		// unchecked.
		if (view.isChecked()) {
			activity.hasImage = 1;
		} else {
			activity.hasImage = 0;
		}
		// Every click marks the settings changed, even one that toggles back.
		activity.changed = true;
	}
}
