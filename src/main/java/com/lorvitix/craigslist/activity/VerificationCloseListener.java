/*
 * Closes the verification screen from the error dialog's button; no result is set, so the caller
 * receives RESULT_CANCELED.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class VerificationCloseListener implements DialogInterface.OnClickListener {

  VerificationCloseListener(VerificationActivity verificationActivity) {
    this.activity = verificationActivity;
  }

  public final void onClick(DialogInterface dialog, int which) {
    activity.finish();
  }

  private VerificationActivity activity;

}
