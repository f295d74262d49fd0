/*
 * Keeps SearchSettingActivity.scope equal to the text of the selected spinner item. It raises
 * changed only when that text differs from the stored one.
 */
package com.lorvitix.craigslist.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

/**
 * A spinner listener for the scope spinner
 */
public final class ScopeSpinnerListener implements OnItemSelectedListener {
    /** the parent activity */
	private SearchSettingActivity activity;
	
    /**
     * The constructor
     * 
     * @param activity
     */
	public ScopeSpinnerListener(SearchSettingActivity activity) {
		this.activity = activity;		
	}

    /**
     * Handles the selection event
     */
	public void onItemSelected(AdapterView parent, View view, int pos, long id) {
		// Marks the settings changed only when the new text differs from the stored scope. A null
		// scope makes any selection count as a change.
		if (activity.scope == null ||
			activity.scope.compareTo(parent.getItemAtPosition(pos).toString()) != 0) {
			// This listener only ever sets changed to true; it never clears it. Example: with
			// scope "x", choosing "x" again leaves changed as it was, while choosing "y" sets it.
			activity.changed = true;
		}
		// Stored after the comparison, so the check sees the previous value.
		activity.scope = parent.getItemAtPosition(pos).toString();		
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see {@link OnItemSelectedListener#onNothingSelected(AdapterView)}
	 */
    public void onNothingSelected(AdapterView parent) {
	}
}
