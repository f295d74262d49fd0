/*
 * Mirrors one EditText into SearchSettingActivity.priceMin and raises its changed flag. Both key
 * events and text edits lead to the same onKey body, and afterTextChanged passes a zero key code
 * and a null event that the body never reads. Only the field text is stored, so the value is
 * whatever was typed, with no parsing.
 */
package com.lorvitix.craigslist.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.widget.EditText;

/**
 * Listens to the key event of the the second
 * text field.
 */
final class MinPriceKeyListener implements OnKeyListener, TextWatcher {
    /** the parent activity */
	private SearchSettingActivity activity;
	/** the edit text */
	private final EditText text;

    /**
     * The constructor
     * 
     * @param activity
     * @param text
     */
	MinPriceKeyListener(SearchSettingActivity activity, EditText text) {
		this.activity = activity;
		this.text = text;
	}

	/**
	 * Saves the value of the text view as instance variable.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Copies the whole field text on every key event, so priceMin follows this field.
		activity.priceMin = this.text.getText().toString();
		// Any key event sets changed, including one that leaves the text as it was, and nothing in
		// this class clears the flag.
		activity.changed = true;
		// Returning false lets the field still handle the key itself.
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
