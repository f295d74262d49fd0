/*
 * Leaves the compose screen from a dialog button, reporting result code 2 with an empty Intent to
 * the caller.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;
import android.content.Intent;

final class PostComposeExitListener implements DialogInterface.OnClickListener {

  PostComposeExitListener(PostComposeActivity activity) {
    this.activity = activity;
  }

  public final void onClick(DialogInterface dialog, int which) {
    Intent data = new Intent();
    activity.setResult(2, data);
    activity.finish();
  }

  private PostComposeActivity activity;

}
