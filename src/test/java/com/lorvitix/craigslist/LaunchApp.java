/*
 * Starts Site, builds the launcher activity with no preferences seeded, and renders its window
 * into a 480 by 800 PNG under target. Native graphics mode makes the draw produce real pixels.
 */
package com.lorvitix.craigslist;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lorvitix.craigslist.activity.SearchActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the site stand-in, opens the launcher screen with the real
 * manifest and resources, and writes its window to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
  @Test
  public void start() throws Exception {
    Site.start();
    SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
    // Idling first lets work posted during setup finish before drawing.
    shadowOf(Looper.getMainLooper()).idle();
    View root = activity.getWindow().getDecorView();
    // The window is measured and laid out at exactly the bitmap's size, so the whole window fits
    // the image.
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
    Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // mkdirs creates target when it is missing; for PNG the quality value 100 has no effect.
    new File("target").mkdirs();
    try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
