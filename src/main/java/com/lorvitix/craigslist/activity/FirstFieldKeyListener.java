package com.lorvitix.craigslist.activity;

import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.widget.EditText;

/**
 * Keeps priceMax in step with the first text field on every key event.
 */
final class FirstFieldKeyListener implements OnKeyListener {
	private SearchSettingActivity activity;
	private final EditText text;

	FirstFieldKeyListener(SearchSettingActivity activity, EditText text) {
		this.activity = activity;
		this.text = text;
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		activity.priceMax = this.text.getText().toString();
		activity.changed = true;
		// Returning false so the key still reaches the field.
		return false;
	}

}
