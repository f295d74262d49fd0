/*
 * Mirrors the username box into activity.username after every edit, so the activity always holds
 * the current text without reading the view itself. Only afterTextChanged does work.
 */
package com.lorvitix.craigslist.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

final class LoginUsernameWatcher implements TextWatcher {

  LoginUsernameWatcher(LoginActivity activity, EditText editText) {
    this.activity = activity;
    this.editText = editText;
  }

  public final void afterTextChanged(Editable s) {
    // Takes the whole current text each time, so deletions and pastes are reflected too.
    activity.username = editText.getText().toString();
  }

  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  public final void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  private final EditText editText;

  private LoginActivity activity;

}
