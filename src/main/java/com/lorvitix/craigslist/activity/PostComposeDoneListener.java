/*
 * Handles a dialog button by calling PostComposeActivity.finishWithResult. Which button was
 * pressed is ignored, and the dialog itself is not touched.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

/**
 * Ends composing through finishWithResult, the same as the OK listener.
 */
final class PostComposeDoneListener implements DialogInterface.OnClickListener {

  PostComposeDoneListener(PostComposeActivity activity) {
    this.activity = activity;
  }

  public final void onClick(DialogInterface dialog, int which) {
    activity.finishWithResult();
  }

  private PostComposeActivity activity;

}
