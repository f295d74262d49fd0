/*
 * Maps the photo-source choice to an action: index 0 opens the camera, 1 the gallery.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class PostComposeChoiceListener implements DialogInterface.OnClickListener {

  PostComposeChoiceListener(PostComposeActivity activity) {
    this.activity = activity;
  }

  public final void onClick(DialogInterface dialog, int num) {
    if (num == 0) {
      activity.launchCamera();
    } else if (num == 1) {
      activity.pickFromGallery();
    }
  }

  private PostComposeActivity activity;

}
