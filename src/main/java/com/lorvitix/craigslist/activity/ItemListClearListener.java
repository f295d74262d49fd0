package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

import com.lorvitix.craigslist.database.FavoriteTable;

final class ItemListClearListener implements DialogInterface.OnClickListener {

  ItemListClearListener(ItemListActivity activity) {
    this.activity = activity;
  }

  /**
   * The in-memory list and the favorites table are cleared together, so the screen never shows
   * rows that are gone from the database.
   */
  public final void onClick(DialogInterface dialog, int id) {
    // Remove all items in list view.
    activity.items.clear();

    // Remove all favorites from database.
    FavoriteTable table = new FavoriteTable(activity);
    table.clearTable();

    // Refresh screen.
    activity.adapter.notifyDataSetChanged();
  }

  private ItemListActivity activity;

}
