/*
 * Shows a web page in a WebView that shares the app's HTTP session. onCreate reads the "url" extra
 * and copies the cookies of AppSession's cookie store into the WebView cookie manager before the
 * page loads. It then adds back and forward items to the action bar, and
 * onHandleActionBarItemClick maps their positions to the WebView's history.
 */
package com.lorvitix.craigslist.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.lorvitix.craigslist.R;
import com.lorvitix.craigslist.state.AppSession;

import greendroid.app.GDActivity;
import greendroid.widget.NormalActionBarItem;
import greendroid.widget.ActionBarItem;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class BrowserActivity extends GDActivity {

	WebView webView;
	ProgressDialog progressDialog = null;
	
    /**
     * Writes each cookie held by AppSession's cookie store into the WebView CookieManager under
     * the page url, so the WebView sends the same cookies the app's HTTP client holds. Session
     * cookies already in the WebView are removed first, and sync() then flushes the written
     * cookies.
     */
    private void setCookies(String url)
    {
        // fetching the cookies from the httpclient
        // so as to store in the webview
        List<Cookie> cookies = AppSession.getCookieStore().getCookies();
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();

        for (Cookie c : cookies)
        {
            final String domain = c.getDomain();
            
            // Rebuilds a Set-Cookie style string from the parsed cookie; for example, name "a",
            // value "1", domain ".example.org" and path "/" give "a=1; domain=.example.org;
            // path=/".
            String cookie_str = c.getName() + "=" + c.getValue() + "; domain=" + domain + "; path=" + c.getPath();
            cookieManager.setCookie(url, cookie_str);
            
            // Only the cookie name is logged, never its value
            Log.d("cookie", "Cookies " + domain + "||||" + c.getName());
        }

        cookieSyncManager.sync();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		String url = extras.getString("url");
		
		setCookies(url);
		
		webView = new WebView(this);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new BrowserWebViewClient(this));
		setCookies(url);		
		
		setActionBarContentView(webView);

		webView.loadUrl(url);
		
		// Back is added before forward, so they take positions 0 and 1, which
		// onHandleActionBarItemClick depends on.
		ActionBarItem backItem = getGDActionBar().newActionBarItem(NormalActionBarItem.class);
		backItem.setDrawable(R.drawable.left_arrow);
		addActionBarItem(backItem);
		
		ActionBarItem forwardItem = getGDActionBar().newActionBarItem(NormalActionBarItem.class);
		forwardItem.setDrawable(R.drawable.right_arrow);
		addActionBarItem(forwardItem);
	}
	
    @Override
    public final boolean onHandleActionBarItemClick(ActionBarItem item, int position)
    {
    	// Positions follow the order the items were added in onCreate; any other position goes to
    	// GDActivity.
    	switch(position)
    	{
    	case 0:
    		webView.goBack();
    		break;
    	case 1:
    		webView.goForward();
    		break;
    	default:
			return super.onHandleActionBarItemClick(item, position);
    	}
		return true;
    }
}
