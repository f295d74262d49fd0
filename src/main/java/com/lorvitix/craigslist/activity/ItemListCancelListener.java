/*
 * Cancels the dialog it is attached to; as the No button of the clear-favorites prompt it leaves
 * items and stored favorites unchanged.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class ItemListCancelListener implements DialogInterface.OnClickListener {

  ItemListCancelListener(ItemListActivity activity) {
    this.activity = activity;
  }

  public final void onClick(DialogInterface dialog, int id) {
    // Cancel the dialog.
    dialog.cancel();
  }

  private ItemListActivity activity;

}
