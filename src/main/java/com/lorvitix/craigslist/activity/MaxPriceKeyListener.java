/*
 * Copies the text of one EditText into SearchSettingActivity.priceMax and sets its changed flag.
 * This happens on every key event and again after every text edit. afterTextChanged reuses onKey,
 * so both paths run the same two assignments.
 */
package com.lorvitix.craigslist.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.widget.EditText;

/**
 * Keeps priceMax in step with the first text field on every key event.
 */
final class MaxPriceKeyListener implements OnKeyListener, TextWatcher {
	private SearchSettingActivity activity;
	private final EditText text;

	MaxPriceKeyListener(SearchSettingActivity activity, EditText text) {
		this.activity = activity;
		this.text = text;
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// The whole field is read rather than the key, so v, keyCode and event are never used.
		// This is why the null event passed from afterTextChanged is harmless.
		activity.priceMax = this.text.getText().toString();
		activity.changed = true;
		// Returning false so the key still reaches the field.
		return false;
	}

	/**
	 * The on-screen keyboard commits text without key events, so each edit is copied here too.
	 */
	public void afterTextChanged(Editable s) {
		onKey(text, 0, null);
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
