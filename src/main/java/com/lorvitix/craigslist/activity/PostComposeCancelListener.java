/*
 * A dialog button handler that does nothing itself; the alert dialog closes on the click and the
 * compose screen stays open.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class PostComposeCancelListener implements DialogInterface.OnClickListener {

  PostComposeCancelListener(PostComposeActivity activity) {
    this.activity = activity;
  }

  public final void onClick(DialogInterface dialog, int which) {
    // do nothing.
  }

  private PostComposeActivity activity;

}
