/*
 * Mirrors one EditText into PostComposeActivity.title. The other two TextWatcher callbacks are
 * empty.
 */
package com.lorvitix.craigslist.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Copies the field into activity.title after every edit, so the activity holds the current text
 * without reading the view.
 */
final class PostComposeTitleWatcher implements TextWatcher {

  PostComposeTitleWatcher(PostComposeActivity activity, EditText editText) {
    this.activity = activity;
    this.editText = editText;
  }

  public final void afterTextChanged(Editable s) {
    // Read from editText after the edit, so a field holding only spaces is stored as those spaces,
    // not trimmed.
    activity.title = editText.getText().toString();
  }

  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  public final void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  private final EditText editText;

  private PostComposeActivity activity;

}
