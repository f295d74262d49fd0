/*
 * Shows one posting at a time from a list handed over through AppSession. It renders each posting
 * as locally built HTML in a WebView and lets the user step through its neighbours, switch to the
 * live page, save favorites, share and reply. onCreate takes the list and the start index, then
 * showCurrentItem builds the page with buildHtml and reads the favorite state from FavoriteTable.
 * Emailing the seller takes two verifier runs: when verifyStep is 1 the finished task opens
 * VerificationActivity, onActivityResult sets step 2 and reruns the verifier, and the second
 * completion stores the seller email and calls emailSeller. onBackPressed returns currentIndex so
 * the list can select the same row.
 */
package com.lorvitix.craigslist.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lorvitix.craigslist.R;
import com.lorvitix.craigslist.database.FavoriteTable;
import com.lorvitix.craigslist.net.ItemUrlTask;
import com.lorvitix.craigslist.net.PageFetcher;
import com.lorvitix.craigslist.net.PageLoadTask;
import com.lorvitix.craigslist.net.TaskListener;
import com.lorvitix.craigslist.state.AppSession;
import com.lorvitix.craigslist.state.Item;
import com.lorvitix.craigslist.text.HtmlSimplifier;
import com.lorvitix.craigslist.text.RegexScanner;

import greendroid.app.GDActivity;
import greendroid.widget.NormalActionBarItem;
import greendroid.widget.ActionBarItem;

import java.util.ArrayList;

public class ItemActivity extends GDActivity implements TaskListener
{
	/**
	 * Raw list of Item objects taken from AppSession in onCreate; every handler casts entries to
	 * Item and indexes them with currentIndex.
	 */
	ArrayList items = null;
	/**
	 * Position of the shown item; gotoNext and gotoPrev keep it between 0 and size - 1, and
	 * onBackPressed returns it as ROW.
	 */
	int currentIndex;
	
	/**
	 * Mirrors whether FavoriteTable holds the shown item; showCurrentItem reads it from the table
	 * and toggleFavorite flips it.
	 */
	private boolean favorite;
	/**
	 * True while the WebView shows the live posting through loadUrl; toggleWebview reads it to
	 * decide which way to switch.
	 */
	private boolean showingOriginal;
	/**
	 * Placeholder body that buildHtml inserts when the item has no description yet.
	 */
	private String loadingHtml = "Loading ... <a href=\"http://www.zzzzz.com\">Refresh</a>";
	/**
	 * The description is cut at the first occurrence of this exact div opening, so only the text
	 * before it is shown.
	 */
	private String bodyMarker = "<div style=\"padding-left:2em;\">";
	/**
	 * Builds a standalone HTML page for one item: fixed CSS, a header table with title, optional
	 * price and location and the time, then the description and one row per image. Plain text
	 * fields are HTML-escaped, while the description goes in as markup after HtmlSimplifier.
	 */
	private String buildHtml(Item item)
	{
		StringBuffer buffer = new StringBuffer(10000);

		buffer.append("<html>");
		buffer.append("<head><meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\" /></head>");
		buffer.append("<style type=\"text/css\">body {font-size:15px; line-height: 1.5; margin:0px; padding:0px; background-color:#FFFFFF}");
		buffer.append("body {font-family: helvetica, sans-serif}");
		buffer.append("body {word-wrap: break-word}");
		buffer.append("table {padding-left:5px; padding-right:5px}");
		buffer.append("h1 {font-size:18px}");
		buffer.append("object {max-width:300px}");
		buffer.append("embed {max-width:300px}");
		buffer.append("img {max-width:300px; height:auto}");
		buffer.append("iframe {max-width:300px}");
		buffer.append("table {max-width:320px; margin:0px}");
		buffer.append("td {max-width:310px}");
		buffer.append("a {word-wrap:word-break; work-break: break-all}");
		buffer.append("p.title {color: black; font-size:17px; font-weight:bold}");
		buffer.append("p.time {color: grey; font-size:13px}");
		buffer.append("p.price {color: red; font-size:15px; font-weight:bold; font-style:italic}");
		buffer.append("p.location {color:rgb(90, 112, 137); font-size:15px; font-weight:bold}");
		buffer.append("hr.thin {width: 320px; height: 1px; border: 0; margin-top: 5px; margin-bottom: 10px; background:rgb(100, 160, 230);} " );
		buffer.append("</style>");
		buffer.append("<body id=content>");

		buffer.append("<table border=\"0\">");
		buffer.append("<tr><td>"); buffer.append("<p class=\"title\">"); buffer.append(item.title != null ? TextUtils.htmlEncode(item.title) : null); buffer.append("</p>"); buffer.append("</td></tr>");
		// The price row is added only for a non-empty price.
		if (item.price != null && item.price.length() > 0)
		{
			buffer.append("<tr><td>"); buffer.append("<p class=\"price\">"); buffer.append(TextUtils.htmlEncode(item.price)); buffer.append("</p>");buffer.append("</td></tr>");
		}

		if (item.location != null && item.location.length() > 0)
		{
			String loc = item.location;
			// The area is only ever appended to a location: location "Downtown" with area "north"
			// gives "Downtown - north", and an area without a location is not shown.
			if (item.area != null && item.area.length() > 0)
			{
				loc = item.location + " - " + item.area;
			}
			buffer.append("<tr><td>"); buffer.append("<p class=\"location\">");buffer.append(TextUtils.htmlEncode(loc));buffer.append("</p>");buffer.append("</td></tr>");
		}

		// The time row is always written; a missing time leaves an empty paragraph.
		String textTime = (item.time != null) ? item.time : "";
		buffer.append("<tr><td>"); buffer.append("<p class=\"time\">"); buffer.append(TextUtils.htmlEncode(textTime)); buffer.append("</p>"); buffer.append("</td></tr>");
		buffer.append("</table>");
		buffer.append("<hr class=\"thin\" />");
		
		String description;
		if (item.description == null)
		{
			description = null;
		}
		else
		{
			/* Keep only the part of the description before the marker. */
			description = item.description;
			int pos = description.indexOf(bodyMarker);
			// The test is pos > 0, so a marker at index 0 leaves the description whole; a marker
			// at index 120 keeps characters 0 to 119.
			if (pos > 0)
			{
				description = description.substring(0, pos);
			}
	
			description = HtmlSimplifier.simplify(description);
		}
		
		buffer.append("<table style=\"word-wrap:word-break\">");		
		buffer.append("<tr><td>");
		// A null description means the details have not been parsed yet, so the loading
		// placeholder is shown instead.
		buffer.append(description != null ? description : loadingHtml);
		buffer.append("</td></tr>");

		// Each image URL becomes its own centred row; escaping keeps quotes in the URL from ending
		// the src attribute.
		if (item.imageUrls != null)
		{
			for (String url : (ArrayList<String>) item.imageUrls)
			{
				buffer.append("<tr><td>");
				buffer.append("<center><img src=\"");
				buffer.append(url != null ? TextUtils.htmlEncode(url) : null);
				buffer.append("\"></center>");
				buffer.append("<br/><br/>");
				buffer.append("</td></tr>");
			}
		}
		buffer.append("</table>");
		
		buffer.append("<br/>");
		buffer.append("</body>");
		buffer.append("</html>");
		return buffer.toString();
	}
	
	/**
	 * Switches the button between favorite1 and favorite0; it has to run after every change to
	 * favorite so the icon matches the flag.
	 */
	private void updateFavoriteIcon()
	{		
		ImageButton b = (ImageButton)findViewById(R.id.itemFavorite);
		if (favorite)
		{
			b.setImageResource(R.drawable.favorite1);
		}
		else
		{
			b.setImageResource(R.drawable.favorite0);
		}
	}

	private static final String EMAIL_SIGNATURE = "<br/><br/>-- Sent from <a href=\"https://market.android.com/details?id=YOUR_APP_ID\">Craigslist Mobile</a> for Android</body></html>";
	/**
	 * Builds an HTML body holding the posting URL and the signature, addresses it to item.email
	 * with subject "Re: " plus the title, and opens a chooser. Html.fromHtml turns the markup into
	 * styled text for EXTRA_TEXT. It is called once the second verifier step has stored the email.
	 */
	final void emailSeller()
	{
		Item item = (Item)items.get(currentIndex);
		Intent intent = new Intent(Intent.ACTION_SEND);

		String emailBody = "<html><body>";
		emailBody += "<br/>I am interested in your post on Craigslist:<br/><br/>";
		emailBody += item.url;
		emailBody += EMAIL_SIGNATURE;
		
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{item.email});
		intent.putExtra(Intent.EXTRA_SUBJECT, "Re: " + item.title);
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
		startActivity(Intent.createChooser(intent, "Send mail..."));
	}

	/****** BEGIN Async task management ******/
	
	
	int verifyStep;
	/**
	 * Shared between both verification steps: step 1 reads its verification URL, and
	 * onActivityResult gives it the code and runs it again.
	 */
	ItemUrlTask verifier;
	/**
	 * Progress dialog shown while the verifier runs; onTaskFinished cancels it, so it must be
	 * assigned before the task is started.
	 */
	ProgressDialog loadingDialog = null;
	
	@Override
	public final void onTaskFinished(PageFetcher task)
	{
		loadingDialog.cancel();

		// verifyStep tells which stage just finished: 1 means the verifier holds a verification
		// page URL, 2 means it holds the seller email.
		if (verifyStep == 1)
		{
			/* Open the verification page. */
			String url = verifier.getVerificationUrl();

			Intent intent = new Intent(this, VerificationActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("VerificationUrl", url);
			intent.putExtras(bundle);
			// onActivityResult acts only on results that carry this request code.
			startActivityForResult(intent, 98768);
		} 
		else if (verifyStep == 2)
		{
			/* Store the seller's email and send the mail. */
			Item item = (Item)items.get(currentIndex);
			item.email = verifier.getEmail();
			emailSeller();
		}
	}
	
	/***** END Async task management *******/

	@Override
	public final boolean onHandleActionBarItemClick(ActionBarItem item, int position)
	{
		// Position 0 is the send button, the only action bar item onCreate adds; it shares the
		// posting link with no recipient set.
		switch (position)
		{
		case 0:
			Item current = (Item)items.get(currentIndex);
			Intent intent = new Intent(Intent.ACTION_SEND);

			String emailBody = "<html><body>";
			emailBody += "<br/>Check out this item on Craigslist:<br/><br/>";
			emailBody += current.url;
			emailBody += EMAIL_SIGNATURE;
			
			intent.setType("text/html");
			intent.putExtra(Intent.EXTRA_SUBJECT, "Craigslist - " + current.title);
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
			startActivity(Intent.createChooser(intent, "Send mail..."));
			return(true);
		}
		return(super.onHandleActionBarItemClick(item, position));
	}
	
	/**
	 * Resets showingOriginal, sets a title such as "3 of 20" for index 2, loads the built HTML and
	 * then refreshes the favorite flag and icon from the table.
	 */
	final void showCurrentItem()
	{
		int index = currentIndex;
		
		// Returns silently when there is no list or the index is negative.
		if (items == null || index < 0 || index > items.size())
		{
			return;
		}

		showingOriginal = false;
		
		this.setTitle((index + 1) + " of " + items.size());
		
		Item item = (Item)items.get(index);		
		
		String html = buildHtml(item);

		// Keeps only the scheme and host of item.url, so relative links and images in the page
		// resolve against the posting's site.
		String url = RegexScanner.extractGroup(item.url, "(http://[^/]*)");

        WebView webView = (WebView)findViewById(R.id.webview);
        webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
        
        /* Overlay the scroll bar inside the content. */
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        FavoriteTable table = new FavoriteTable(this);
        favorite = table.contains(item);
    	updateFavoriteIcon();
	}
	
	/**
	 * At the last item the index stays put, but the page is still redrawn, which also leaves the
	 * original web view.
	 */
	public void gotoNext(View v)
	{
		if (currentIndex < items.size() - 1)
		{
			currentIndex++;
		}
		
		showCurrentItem();
	}

	public void gotoPrev(View v)
	{
		if (currentIndex > 0)
		{
			currentIndex--;
		}
		
		showCurrentItem();
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	// Reads the code returned by VerificationActivity, shows the dialog before starting the
    	// task, sets step 2 so the completion sends the email, and reruns the same verifier
    	// through a new PageLoadTask.
    	if ((requestCode == 98768) && (intent != null))
    	{
    		Bundle b = intent.getExtras();
	        String text = b.getString("verificationCode");
	        
	        loadingDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true, true);

	        verifyStep = 2;
	        verifier.setVerificationCode(text);
	    	PageLoadTask listTask = new PageLoadTask();
	    	listTask.setListener(this);
	    	listTask.execute(verifier);
    	}
    }
    
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        /* Setup content */
        setActionBarContentView(R.layout.item);

        Bundle extras = getIntent().getExtras(); 
        // Index of the item to show first, set by the list that started this activity.
        currentIndex = extras.getInt("currentIndex");

        items = (ArrayList)AppSession.removeValue("ItemListFromItemListActivity");
        // Without the list from AppSession there is nothing to show, so the activity closes.
        if (items == null)
        {
        	finish();
        	return;
        }
        
        // This single item becomes position 0 in onHandleActionBarItemClick.
        ActionBarItem actionBarItem = getGDActionBar().newActionBarItem(NormalActionBarItem.class);
        actionBarItem.setDrawable(R.drawable.send);
        addActionBarItem(actionBarItem);
        

        showCurrentItem();

        /* Add javascript support */
        WebView webView = (WebView)findViewById(R.id.webview);
        // JavaScript and ItemWebViewClient are set up after the first page load has been
        // requested.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new ItemWebViewClient(this));
    }

    /**
     * Shows a dialog with the phone entry at index 0 and the email entry at index 1; a missing
     * value gets a "(No ...)" label. ItemContactDialogListener acts on the choice. The local array
     * named items hides the field of the same name.
     */
    public void reply(View v)
    {
    	Item item = (Item)items.get(currentIndex);
    	
    	String email = (item.email != null && item.email.length() > 0) ? "Reply with Email" : "(No email)";
    	String phone = (item.phone != null && item.phone.length() > 0) ? ("Call " + item.phone) : "(No phone number)";
    	
        final CharSequence[] items = {phone, email};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Reply to this post");
        builder.setItems(items, new ItemContactDialogListener(this));
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void toggleFavorite(View v)
    {
    	// The flag is flipped first, and its new value picks insert or delete, so the table, the
    	// flag and the icon end up matching.
    	favorite = !favorite;
    	String status;
    	FavoriteTable table = new FavoriteTable(this);
    	Item item = (Item)items.get(currentIndex);
    	
    	if (favorite)
    	{
    		table.insert(item);
    		status = "Item added to favorites";
    	}
    	else
    	{
    		table.delete(item);
    		status = "Item removed from favorites";
    	}

    	updateFavoriteIcon();

    	Toast t = Toast.makeText(this, status, Toast.LENGTH_SHORT);
    	t.show();
    }
    
    /**
     * Coming back from the original view, showCurrentItem rebuilds the local HTML; otherwise
     * item.url is loaded directly. The toast is shown even when the guard skips the load.
     */
    public void toggleWebview(View v)
    {
    	if (showingOriginal)
    	{
    		showCurrentItem();
    		Toast t = Toast.makeText(this, "Showing in optimized format", Toast.LENGTH_SHORT);
        	t.show();
    	}
    	else
    	{
    		int index = currentIndex;
    		
    		if (items != null && index >= 0 && index <= items.size())
    		{
    			showingOriginal = true;
    			
    			Item item = (Item)items.get(index);		
    			WebView webView = (WebView)findViewById(R.id.webview);
    	        webView.loadUrl(item.url);
    		}

    		Toast t = Toast.makeText(this, "Showing in original web format", Toast.LENGTH_SHORT);
        	t.show();
    	}
    }

    @Override
    public void onBackPressed()
    {
    	Intent data = new Intent();
    	Bundle extra = new Bundle();
    	// ItemListActivity reads ROW in its onActivityResult and selects that row.
    	extra.putInt("ROW", currentIndex);
    	data.putExtras(extra);
        setResult(RESULT_FIRST_USER, data);
    	finish();
    }
}
