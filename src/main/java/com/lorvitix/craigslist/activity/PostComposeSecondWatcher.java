package com.lorvitix.craigslist.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Copies the field into activity.price after every edit. The value stays the raw text, with no
 * number parsing.
 */
final class PostComposeSecondWatcher implements TextWatcher {

  PostComposeSecondWatcher(PostComposeActivity activity, EditText editText) {
    this.activity = activity;
    this.editText = editText;
  }

  public final void afterTextChanged(Editable s) {
    String text = editText.getText().toString();
    activity.price = text;
  }

  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  public final void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  private final EditText editText;

  private PostComposeActivity activity;

}
