/*
 * Holds process-wide session state in one lazily created instance: a key-value map, an HTTP cookie
 * store, an Android Context and the time of the last update. Every public method is static and
 * goes through getInstance, so callers never hold the instance itself. isSessionFresh measures the
 * current time against the value last given to setLastUpdate.
 */
package com.lorvitix.craigslist.state;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

public final class AppSession {
    private static AppSession instance = null;
    private Map values = null;
    private BasicCookieStore cookieStore = null;
    private Context context = null;
    private long lastUpdate = 0;

    /**
     * Builds the instance on first use with an empty map and cookie store; context stays null and
     * lastUpdate stays 0 until they are set.
     */
    private static AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
            instance.values = new HashMap();
            instance.cookieStore = new BasicCookieStore();
        }

        return instance;
    }

    /**
     * Remove a key-value pair from the session.
     *
     * @param key
     *            The key to look for.
     *
     * @return The value for the specified key, or NULL if it can't be found.
     */
    public static Object removeValue(String key) {
        return getInstance().values.remove(key);
    }

    /**
     * Set the time of the last update.
     *
     * @param last
     *            The time in milliseconds.
     */
    public static void setLastUpdate(long last) {
        getInstance().lastUpdate = last;
    }

    /**
     * Set the context for fetching resources.
     *
     * @param context
     *            The application context.
     */
    public static void setContext(Context context) {
        getInstance().context = context;
    }

    /**
     * Set a key-value pair in the session.
     *
     * @param key
     *            The key to set.
     *
     * @param value
     *            The value to set. This can be NULL.
     */
    public static void putValue(String key, Object value) {
        getInstance().values.put(key, value);
    }

    /**
     * True while fewer than 7200 seconds (two hours) have passed since lastUpdate. Elapsed
     * milliseconds are divided by 1000 with truncation, so 7199.9 seconds still counts as fresh.
     * While lastUpdate is still 0, the whole clock value counts as elapsed, so the session reports
     * stale.
     */
    public static boolean isSessionFresh() {
        if (((System.currentTimeMillis() - getInstance().lastUpdate) / 1000) >=
            (60L * 60L * 2L)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Replaces the store rather than clearing it. A store fetched earlier through getCookieStore
     * keeps its old cookies and is no longer the session's store.
     */
    public static void resetCookies() {
        getInstance().cookieStore = new BasicCookieStore();
    }

    public static CookieStore getCookieStore() {
        return getInstance().cookieStore;
    }

    public static Context getContext() {
        return getInstance().context;
    }
}
