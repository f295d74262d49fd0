/*
 * Mirrors one EditText into PostComposeActivity.price. Only afterTextChanged acts; before and
 * during an edit nothing happens.
 */
package com.lorvitix.craigslist.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Copies the field into activity.price after every edit. The value stays the raw text, with no
 * number parsing.
 */
final class PostComposePriceWatcher implements TextWatcher {

  PostComposePriceWatcher(PostComposeActivity activity, EditText editText) {
    this.activity = activity;
    this.editText = editText;
  }

  public final void afterTextChanged(Editable s) {
    // A cleared field leaves price as an empty string. Text such as "40" stays a String here.
    activity.price = editText.getText().toString();
  }

  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  public final void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  private final EditText editText;

  private PostComposeActivity activity;

}
