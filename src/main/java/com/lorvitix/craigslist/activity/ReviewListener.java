/*
 * Handles the review button of a dialog. It opens an ACTION_VIEW intent to the app's store page
 * and sets DONE_RATING true in the default preferences. It then finishes composing through
 * finishWithResult.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Opens this app's store page, remembers that the review was offered and taken, then ends
 * composing through finishWithResult.
 */
final class ReviewListener implements DialogInterface.OnClickListener {

  ReviewListener(PostComposeActivity activity) {
    this.activity = activity;
  }

  public final void onClick(DialogInterface dialog, int which) {
    // The id parameter is getPackageName, so the page follows whatever package the app is
    // installed under.
    Uri uri = Uri.parse("https://market.android.com/details?id=" + activity.getPackageName());
    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));

    // DONE_RATING keeps the review button out of later success messages.
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putBoolean("DONE_RATING", true).commit();

    // Called after the store intent is started, so composing ends while the store page opens.
    activity.finishWithResult();
  }

  private PostComposeActivity activity;

}
