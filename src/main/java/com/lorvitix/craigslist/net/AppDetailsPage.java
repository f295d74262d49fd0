/*
 * Fetches the Android Market details page for the given app id.
 */
package com.lorvitix.craigslist.net;

public final class AppDetailsPage extends PageFetcher {
    private String appId = null;

    public AppDetailsPage(String appId) {
        super("https://market.android.com/details?id=" + appId);
        this.appId = appId;
    }
}
