/*
 * Hands the dialog's confirm button to finishWithResult, which closes the compose screen.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class PostComposeOkListener implements DialogInterface.OnClickListener {

  PostComposeOkListener(PostComposeActivity activity) {
    this.activity = activity;
  }

  public final void onClick(DialogInterface dialog, int which) {
    activity.finishWithResult();
  }

  private PostComposeActivity activity;

}
