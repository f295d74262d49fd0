/*
 * Redraws the item list and scrolls back to the saved position, notifying first so the selection
 * applies to the updated rows.
 */
package com.lorvitix.craigslist.activity;

final class ItemListRefreshRunnable implements Runnable {

  ItemListRefreshRunnable(ItemListActivity activity) {
    this.activity = activity;
  }

  public final void run() {
    activity.adapter.notifyDataSetChanged();
    activity.getListView().setSelection(activity.scrollPosition);
  }

  private ItemListActivity activity;

}
