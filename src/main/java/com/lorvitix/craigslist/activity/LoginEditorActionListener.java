/*
 * Lets the keyboard's Done action submit the login form the same way as the login button.
 */
package com.lorvitix.craigslist.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class LoginEditorActionListener implements TextView.OnEditorActionListener {

  LoginEditorActionListener(LoginActivity loginActivity) {
    this.activity = loginActivity;
  }

  public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      // Passes null in place of a View, since no button was clicked; returning true consumes the
      // action, while other actions return false.
      activity.login(null);
      return true;
    }

    return false;
  }

  private LoginActivity activity;

}
