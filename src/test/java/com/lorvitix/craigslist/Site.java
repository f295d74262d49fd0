package com.lorvitix.craigslist;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Test helpers: starts the site stand-in and runs the main looper while real requests go out.
 */
public final class Site {
  private Site() {}

  public static void start() {
    site.SiteServer.ensureStarted();
  }

  /** Runs the main looper until the condition holds, or fails after twenty seconds. */
  public static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean())
        return;
      if (System.currentTimeMillis() > end)
        fail("timed out waiting for " + what);
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        fail("interrupted");
      }
    }
  }
}
