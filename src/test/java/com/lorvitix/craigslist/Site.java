/*
 * Static helpers for Robolectric tests that send real requests. start() brings up the local site
 * server, and it must run before any request goes out. waitFor then drives the main looper until a
 * callback's result shows up, and button and barItem locate views on a started activity.
 */
package com.lorvitix.craigslist;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import greendroid.app.GDActivity;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: starts the site stand-in and runs the main looper while real requests go out.
 */
public final class Site {
  /**
   * Holds only static helpers and is never instantiated.
   */
  private Site() {}

  public static void start() {
    // Tests call this at their start, before anything that fetches.
    site.SiteServer.ensureStarted();
  }

  /** Runs the main looper until the condition holds, or fails after twenty seconds. */
  public static void waitFor(String what, BooleanSupplier condition) {
    // Sets an absolute deadline twenty seconds out; the condition is checked before the deadline
    // on each pass.
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      // Idling runs everything posted to the main thread, such as task results delivered there,
      // before the condition is tested.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean())
        return;
      if (System.currentTimeMillis() > end)
        fail("timed out waiting for " + what);
      try {
        // The pause gives background request threads time to progress, about four hundred checks
        // within the deadline.
        Thread.sleep(50);
      } catch (InterruptedException e) {
        fail("interrupted");
      }
    }
  }

  /** The shown button whose text is the label. */
  public static Button button(Activity activity, String label) {
    ArrayList<View> found = new ArrayList<View>();
    // This search matches text loosely, so the loop below keeps only a shown Button whose text
    // equals the label exactly.
    activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
    for (View v : found)
      if (v instanceof Button && v.isShown() && ((Button) v).getText().toString().equals(label))
        return (Button) v;
    throw new AssertionError("no button " + label);
  }

  /** The bar item added at the position (after the bar's home button, up icon and title). */
  public static View barItem(GDActivity activity, int position) {
    // Position 0 maps to child index 3; an index past the last child gives null.
    return activity.getGDActionBar().getChildAt(3 + position);
  }
}
