/*
 * Mirrors one EditText into PostComposeActivity.description. Only afterTextChanged does work; the
 * other two TextWatcher callbacks are empty.
 */
package com.lorvitix.craigslist.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Copies the field into activity.description after every edit, so the activity always holds the
 * current text without reading the view.
 */
final class PostComposeDescriptionWatcher implements TextWatcher {

  PostComposeDescriptionWatcher(PostComposeActivity activity, EditText editText) {
    this.activity = activity;
    this.editText = editText;
  }

  public final void afterTextChanged(Editable s) {
    // The text comes from editText, not from the Editable s. A cleared field stores an empty
    // string, not null.
    activity.description = editText.getText().toString();
  }

  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  public final void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  private final EditText editText;

  private PostComposeActivity activity;

}
