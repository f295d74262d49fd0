/*
 * Mirrors one EditText into PostComposeActivity.location. Only afterTextChanged acts; the other
 * callbacks do nothing.
 */
package com.lorvitix.craigslist.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Copies the field into activity.location after every edit, so the activity holds the current text
 * when it is read later.
 */
final class PostComposeLocationWatcher implements TextWatcher {

  PostComposeLocationWatcher(PostComposeActivity activity, EditText editText) {
    this.activity = activity;
    this.editText = editText;
  }

  public final void afterTextChanged(Editable s) {
    // The value is read from editText, not from s. A cleared field stores an empty string, never
    // null.
    activity.location = editText.getText().toString();
  }

  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  public final void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  private final EditText editText;

  private PostComposeActivity activity;

}
