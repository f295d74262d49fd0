package com.lorvitix.craigslist.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lorvitix.craigslist.state.Item;
import com.lorvitix.craigslist.net.ItemUrlTask;
import com.lorvitix.craigslist.net.PageLoadTask;

final class ItemContactDialogListener implements DialogInterface.OnClickListener {

  ItemContactDialogListener(ItemActivity activity) {
    this.activity = activity;
  }

  public final void onClick(DialogInterface dialog, int which) {
    // Choice 0 phones the seller; choice 1 either opens the reply page or emails the seller.
    if (which == 0) {
      Item item = (Item) activity.items.get(activity.currentIndex);

      // With no phone number nothing happens.
      if (item == null || item.phone == null) {
        return;
      }

      String number = "tel:" + item.phone;
      Uri uri = Uri.parse(number);

      if (uri != null) {
        // ACTION_CALL places the call directly instead of opening the dialer, which requires the
        // call permission.
        Intent intent = new Intent(Intent.ACTION_CALL, uri);
        activity.startActivity(intent);
      }
    } else if (which == 1) {
      // Check if this is a url.
      Item item = (Item) activity.items.get(activity.currentIndex);

      if (item.email == null) {
        return;
      }

      if (item.email.indexOf("http://") >= 0) {
        // Create a request for the url.
        activity.verifier = new ItemUrlTask(item.email);

        // Set status flag.
        activity.verifyStep = 1;

        // Show progress.
        activity.loadingDialog = ProgressDialog.show(activity, "", "Loading. Please wait...", true,
            true);

        // Start loading.
        PageLoadTask loadTask = new PageLoadTask();
        loadTask.setListener(activity);
        loadTask.execute(activity.verifier);
      } else {
        activity.emailSeller();
      }
    }
  }

  private ItemActivity activity;

}
