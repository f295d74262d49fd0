/*
 * Routes taps on the item list: a tap on a real item opens ItemActivity at that index. A tap on
 * the row after the last item either asks to clear all favorites or loads more results.
 */
package com.lorvitix.craigslist.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lorvitix.craigslist.state.AppSession;

final class ItemListItemClickListener implements AdapterView.OnItemClickListener {

  ItemListItemClickListener(ItemListActivity activity) {
    this.activity = activity;
  }

  public final void onItemClick(AdapterView parent, View view, int position, long id) {
    // Regular list item.
    if (position < activity.items.size()) {
      Intent intent = new Intent(activity, ItemActivity.class);
      Bundle bundle = new Bundle();
      bundle.putInt("currentIndex", position);
      // The item list travels through AppSession under this key rather than in the bundle; only
      // the index goes in the extras.
      AppSession.putValue("ItemListFromItemListActivity", activity.items);
      intent.putExtras(bundle);
      activity.startActivityForResult(intent, 23334);
      return;
    }

    // Trailing row, either remove all or load more.
    if (activity.mode == SearchMode.FAVORITE) {
      // Create a dialog to confirm we really want to remove all favorites.
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      // Not cancelable, so only Yes or No closes the prompt; Yes clears the list and the favorite
      // table.
      builder.setMessage("Are you sure you want remove all favorite items?").setCancelable(false)
          .setPositiveButton("Yes", new ItemListClearListener(activity))
          .setNegativeButton("No", new ItemListCancelListener(activity));
      AlertDialog alert = builder.create();
      alert.show();
    } else {
      // Any other mode treats the trailing row as a request for more results.
      activity.loadListing(true);
    }
  }

  private ItemListActivity activity;

}
