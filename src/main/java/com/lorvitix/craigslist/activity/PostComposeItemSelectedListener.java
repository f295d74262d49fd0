/*
 * Stores the text of the selected spinner entry in activity.visibility each time the selection
 * changes.
 */
package com.lorvitix.craigslist.activity;

import android.view.View;
import android.widget.AdapterView;

public final class PostComposeItemSelectedListener implements AdapterView.OnItemSelectedListener {

  public PostComposeItemSelectedListener(PostComposeActivity activity) {
    this.activity = activity;
  }

  public final void onItemSelected(AdapterView parent, View view, int pos, long id) {
    activity.visibility = parent.getItemAtPosition(pos).toString();
  }

  /**
   * Leaves the previously stored value in place when the selection is cleared.
   */
  public final void onNothingSelected(AdapterView parent) {

  }

  private PostComposeActivity activity;

}
