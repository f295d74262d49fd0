package com.lorvitix.craigslist.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Listens to key events on the input text view
 */
final class SearchEditorActionListener
		implements TextView.OnEditorActionListener {
    /** the parent activity */
	private SearchActivity activity;
	
	/**
	 * The constructor
	 * 
	 * @param activity
	 */
	SearchEditorActionListener(SearchActivity activity) {
		this.activity = activity;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see {@link TextView.OnEditorActionListener#onEditorAction(TextView, int, KeyEvent)}.
	 */
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// Only the keyboard's search action starts a search and consumes the event. Other actions
		// return false so default handling runs.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			activity.search(null);
	        return true;
	    }
	    return false;
	}

}
