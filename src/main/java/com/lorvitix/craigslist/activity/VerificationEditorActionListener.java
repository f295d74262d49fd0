/*
 * Lets the keyboard's Done action submit the verification answer the same way as the verify
 * button.
 */
package com.lorvitix.craigslist.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class VerificationEditorActionListener implements TextView.OnEditorActionListener {

  VerificationEditorActionListener(VerificationActivity verificationActivity) {
    this.activity = verificationActivity;
  }

  public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      // Passes null in place of a View, since no button was clicked; returning true consumes Done,
      // while other actions return false.
      activity.verify(null);
      return true;
    }

    return false;
  }

  private VerificationActivity activity;

}
