/*
 * Keeps SearchSettingActivity.sortOrder equal to the text of the selected spinner item. It raises
 * changed only when that text differs from the stored one.
 */
package com.lorvitix.craigslist.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

/**
 * A spinner listener for the sort order spinner
 */
public final class SortOrderSpinnerListener
		implements OnItemSelectedListener {
	
    /** the parent activity */
	private SearchSettingActivity activity;
	
    /**
     * The constructor
     * 
     * @param activity
     */
	public SortOrderSpinnerListener(SearchSettingActivity activity) {
		this.activity = activity;		
	}

    /**
     * Handles the selection event
     */
	public void onItemSelected(AdapterView parent, View view, int pos, long id) {
		// Marks a change only when the new text differs from the stored sort order. A null sort
		// order makes any selection count as a change.
		if (activity.sortOrder == null ||
	        activity.sortOrder.compareTo(parent.getItemAtPosition(pos).toString()) != 0) {
	        // Never reset here. Example: with sortOrder "x", picking "x" again leaves changed
	        // untouched, while picking "y" sets it to true.
	        activity.changed = true;
		}
		// Stored after the comparison so the check sees the previous value.
		activity.sortOrder = parent.getItemAtPosition(pos).toString();		
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see {@link OnItemSelectedListener#onNothingSelected(AdapterView)}
	 */
    public void onNothingSelected(AdapterView parent) {
	}
}
