/*
 * Callback interface: onTaskFinished receives the PageFetcher whose load has ended.
 */
package com.lorvitix.craigslist.net;

/**
 * Receives each page of a PageLoadTask on the UI thread once it has loaded or failed.
 */
public interface TaskListener {
    void onTaskFinished(PageFetcher fetcher);
}
