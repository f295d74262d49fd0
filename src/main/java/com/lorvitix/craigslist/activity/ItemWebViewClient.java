/*
 * Intercepts one fixed URL in the item web view and shows the current item for it; every other URL
 * is left for the WebView to load normally.
 */
package com.lorvitix.craigslist.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class ItemWebViewClient extends WebViewClient {

  ItemWebViewClient(ItemActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, String url) {  
      String dummyUrl = "http://www.zzzzz.com/";

      // The match is exact, so a URL without the trailing slash is loaded normally.
      if (url.compareTo(dummyUrl) == 0) {
          // Placeholder URL: show the current item instead of loading it.
          activity.showCurrentItem();
          return true;
      }

      return false;
  }

  private ItemActivity activity;
  
}
