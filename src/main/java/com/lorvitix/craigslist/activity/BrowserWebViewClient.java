package com.lorvitix.craigslist.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web view client for the browser activity.
 */
final class BrowserWebViewClient extends WebViewClient {
	/** the parent activity */
	private BrowserActivity activity;
	
	/**
	 * Constructor with activity.
	 * 
	 * @param activity the parent activity
	 */
	BrowserWebViewClient(BrowserActivity activity) {
		this.activity = activity;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see {@link WebViewClient#shouldOverrideUrlLoading(WebView, String)}.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		// Loads every link in this same WebView. Returning true tells the WebView the load was
		// handled here.
		view.loadUrl(url);
		return true;
	}
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see {@link WebViewClient#onPageFinished(WebView, String)}.
	 */
	@Override
	public void onPageFinished(final WebView view, final String url) {
		// Cancels the dialog opened in onPageStarted and clears the reference, so a later page
		// cannot cancel it twice.
		if (activity.progressDialog != null) {
			activity.progressDialog.cancel();
		}
		activity.progressDialog = null;
		// The title may be null, in which case the activity keeps its current title.
		final String title = activity.webView.getTitle(); 
		if (title != null) {
			activity.setTitle(title);
		}
	}
	
    /**
     * @see {@link WebViewClient#onPageStarted(WebView, String, android.graphics.Bitmap)}.
     */
	@Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
   		// Any exception while showing the dialog is swallowed, and the page loads without a
   		// dialog. A redirect starts a page again, so a dialog still showing is cancelled first.
   		if (activity.progressDialog != null) {
   			activity.progressDialog.cancel();
   		}
   		try {
			activity.progressDialog = ProgressDialog.show(
					activity, "", "Loading. Please wait...", true, true);
		} catch (Exception e) {
		}
	}
    
}
