/*
 * Shows a paged list of search results, or saved favorites. loadListing builds a listing URL from
 * ListInfo and pageNumber and runs a SearchResultsPage through PageLoadTask. onTaskFinished parses
 * its postings into items, capped near 500, then splits the detail fetches across three
 * PageLoadTasks of PostingPage objects, each of which fills its own Item. The loading flag blocks
 * overlapping requests and refreshing chooses between appending and replacing. In favorites mode
 * the list is filled from FavoriteTable and nothing is fetched.
 */
package com.lorvitix.craigslist.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lorvitix.craigslist.R;
import com.lorvitix.craigslist.database.FavoriteTable;
import com.lorvitix.craigslist.database.ItemTable;
import com.lorvitix.craigslist.net.PageFetcher;
import com.lorvitix.craigslist.net.PageLoadTask;
import com.lorvitix.craigslist.net.PostingPage;
import com.lorvitix.craigslist.net.SearchResultsPage;
import com.lorvitix.craigslist.net.TaskListener;
import com.lorvitix.craigslist.state.AppSession;
import com.lorvitix.craigslist.state.Item;
import com.lorvitix.craigslist.state.ListInfo;
import com.lorvitix.craigslist.text.RegexScanner;

import greendroid.app.GDListActivity;

import java.net.URLEncoder;
import java.util.ArrayList;

public class ItemListActivity extends GDListActivity implements TaskListener
{
	SearchMode mode;
	/**
	 * Search parameters taken from AppSession in onCreate; stays null in favorites mode.
	 */
	private ListInfo listInfo;

	/**
	 * True from the start of a listing request until its task finishes, whether it worked or
	 * failed; loadListing does nothing while it is set.
	 */
	private boolean loading;
	/**
	 * True means new results are appended to the current list; false clears the list and scrolls
	 * to the top.
	 */
	private boolean refreshing;
	private String baseUrl;
	/**
	 * Last requested page, 1-based; it is decremented when a listing fails so the same page is
	 * asked for again.
	 */
	private int pageNumber;
	
	ArrayList items;
	ItemListAdapter adapter;
	/**
	 * Set to two rows above the old end of the list, just before new items are appended.
	 */
	int scrollPosition = 0;
	private Handler handler;
	
	@Override
	public final void onTaskFinished(PageFetcher task)
	{
		// Listing and detail results both arrive here and are told apart by type; failed detail
		// pages are ignored.
		if (task.succeeded)
		{
			if (task instanceof SearchResultsPage)
			{
				if (loadingDialog != null)
				{
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				
				SearchResultsPage page = (SearchResultsPage)task;
				ArrayList pageItems = page.parsePostings();
				
				if (!refreshing)
				{
					getListView().setSelection(0);
					items.clear();
				}
				
				// Caps the list: when held plus new items pass 500, as many old items as new ones
				// are removed from the front. With 450 held and 100 new, 550 > 500, so the first
				// 100 go and the list ends at 450.
				int removeCount = (items.size() + pageItems.size() > 500) ? pageItems.size() : 0;
				
				for (int i = 0; i < removeCount; i++)
				{
					items.remove(0);
				}
				
				/* Save position before refreshing. */
    			scrollPosition = items.size() - 2;
    			if (scrollPosition < 0)
    			{
    				scrollPosition = 0;
    			}

    			/* Update the current list with this set. */
				items.addAll(pageItems);
				
				/* Load the posting details in three tasks. */
				for (int j = 0; j < 3; j++)
				{
		    		final int maxLoad = 3;
		    		
		    		PageLoadTask detailTask = new PageLoadTask();
		    		// Kept so onDestroy can cancel it.
		    		imageTasks[j] = detailTask;
		    		detailTask.setListener(this);
		    		
			        PostingPage postingPages[] = new PostingPage[1 + pageItems.size() / maxLoad];
			        PostingPage lastPage = null;
			        for (int index = j; index < pageItems.size(); index += maxLoad)
			        {
			        	PostingPage postingPage = new PostingPage(((Item)pageItems.get(index)).url);
			        	// refreshList marks the pages whose completion calls notifyDataSetChanged:
			        	// the first five postings, every posting whose index is a multiple of 8,
			        	// and each task's last page. Early rows appear quickly and the list
			        	// updates from time to time instead of after every posting.
			        	if (index < 5)
			        	{
			        		postingPage.refreshList = true;
			        	}
			        	if (index % 8 == 0)
			        	{
			        		postingPage.refreshList = true;
			        	}
			        	postingPage.posting = (Item)pageItems.get(index);
			        	postingPages[index / maxLoad] = postingPage;
			        	lastPage = postingPage;
			        }
			        if (lastPage != null)
			        {
			        	lastPage.refreshList = true;
			        }
			        
			        detailTask.execute(postingPages);
				}

				/* Update UI. */
		    	handler.post(new ItemListRefreshRunnable(ItemListActivity.this));
		    	
		    	loading = false;
			}
			else if (task instanceof PostingPage)
			{
				PostingPage p = (PostingPage)task;
				// parsePosting fills the Item object that is also held in items, so a notify is
				// enough to show the new details.
				p.parsePosting(p.posting);
				if (p.refreshList)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		else if (task instanceof SearchResultsPage)
		{
			/* A failed page is not counted, so the next load asks for it again. */
			if (loadingDialog != null)
			{
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			pageNumber--;
			loading = false;
		}
	}
	
	/****** BEGIN Async task management ******/

	private ProgressDialog loadingDialog = null;
	private PageLoadTask listTask = null;
	private PageLoadTask imageTasks[] = null;

	
	/**
	 * Does nothing in favorites mode, while a load is running, or without listInfo. Otherwise it
	 * increments pageNumber and skips 100 results per earlier page: page 3 gives "200".
	 */
	final void loadListing(boolean refresh)
	{
		if (this.mode == SearchMode.FAVORITE || loading || listInfo == null)
		{
			return;
		}
		
		pageNumber++;

		String skipCount = "";
		if (pageNumber > 1)
		{
			skipCount = "" + 100 * (pageNumber - 1);
		}
		
		String listingUrl;		
		if (listInfo.query != null)
		{
			// Scheme and host of the location URL, followed by /search/, the category with slashes
			// removed, and the path after the host up to the first dot.
			String siteBaseUrl = RegexScanner.extractGroup(listInfo.locationUrl, "(http://[^/]*)");
			String searchPath = RegexScanner.extractGroup(listInfo.locationUrl, "http://.*(/[^\\.]*)");
			String baseUrl = siteBaseUrl + "/search/" + listInfo.categoryUrl.replace("/", "") + (searchPath != null ? searchPath : "") + "?";
			String query = "";
			try
			{
			 // The query is encoded as ISO-8859-1; if encoding throws, the query parameter stays
			 // empty.
			 query = "query=" + URLEncoder.encode(listInfo.query, "ISO-8859-1");
			}
			catch (Exception e) {
				
			}
			String searchTypeParam = "";
			if (listInfo.searchScope != null)
			{
				searchTypeParam = "&srchType=" + listInfo.searchScope;
			}
			String priceParam = "";
			if (listInfo.priceMin != null)
			{
				priceParam += "&minAsk=" + (listInfo.priceMin != null ? listInfo.priceMin : "");
			}
			if (listInfo.priceMax != null)
			{
				priceParam += "&maxAsk=" + (listInfo.priceMax != null ? listInfo.priceMax : "");
			}
			String picParam = listInfo.hasImage ? "&hasPic=1" : "";
			String countParam = (pageNumber > 1) ? ("&s=" + skipCount) : "";
			
			listingUrl = baseUrl + query + (listInfo.sortOrder != null ? listInfo.sortOrder : "")  + searchTypeParam + priceParam + picParam + countParam;
		}
		else if (pageNumber > 1)
		{
			// Browse mode pages by file name: page 2 gives the category followed by
			// "index100.html".
			listingUrl = listInfo.locationUrl + "/" + listInfo.categoryUrl + "index" + skipCount + ".html";
		}
		else
		{
			listingUrl = listInfo.locationUrl + "/" + listInfo.categoryUrl;
		}
		
		android.util.Log.d("ItemListActivity", "listing url " + listingUrl);

		// Both flags are set before the task starts so that onTaskFinished knows whether to
		// append.
		loading = true;
		refreshing = refresh;
		loadingDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true, true);

    	SearchResultsPage task = new SearchResultsPage(listingUrl);
    	listTask = new PageLoadTask();
    	listTask.setListener(this);
    	listTask.execute(task);
	}
	
	/***** END Async task management *******/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
    	// ROW comes from ItemActivity's onBackPressed; a row past the end of the list is ignored.
    	if ((requestCode == 23334) && (intent != null))
    	{
    		Bundle b = intent.getExtras();
	        int row = b.getInt("ROW");
	        if (row < items.size())
	        {
	        	getListView().setSelection(row);
	        }
    	}
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.itemlist);
		
		Bundle extras = getIntent().getExtras();
		
		// Starting at 0 makes the first loadListing ask for page 1 with no skip.
		this.pageNumber = 0;
		
		/* Get the page link or mode. */
		String type = extras.getString("type");
		// The type "favorite" selects favorites mode; any other type needs ListInfo from
		// AppSession, or the activity closes.
		if (type != null && type.compareTo("favorite") == 0)
		{
			this.mode = SearchMode.FAVORITE;
			setTitle("Favorites");
		}
		else
		{
			this.listInfo = (ListInfo)AppSession.removeValue("ListInfoFromSearchActivity");
			
			if (this.listInfo == null)
			{
				finish();
				return;
			}
	
			this.baseUrl = this.listInfo.locationUrl;
			this.mode = SearchMode.SEARCH;
	
			if (this.listInfo.query != null)
			{
				setTitle("\"" + this.listInfo.query + "\" in " + this.listInfo.locationName);
			}
			else
			{
				setTitle(this.listInfo.locationName);
			}
		}

		items = new ArrayList();
		adapter = new ItemListAdapter(this, this, items);
		setListAdapter(adapter);

		/* App core UI initialization. */
		getListView().setOnItemClickListener(new ItemListItemClickListener(this));

		handler = new Handler();

		this.loading = false;
		this.refreshing = false;
		
		ItemTable table = null;
		if (this.mode == SearchMode.FAVORITE)
		{
			table = new FavoriteTable(this);
		}

		// Favorites are loaded here without a task; loadListing returns at once in that mode.
		if (table != null)
		{
			/* Bring to UI immediately any favorites. */
			items.clear();
			final ArrayList favorites = table.getItems();
			items.addAll(favorites);
			adapter.notifyDataSetChanged();
		}	
		
		// Its result reaches onTaskFinished, which writes into imageTasks; that array is created
		// further down in this same onCreate.
		this.loadListing(false);
		
		ListView lv = getListView();
		lv.setDivider(new ColorDrawable(0xFF999999));
		lv.setDividerHeight(1);
		
		/* Data structure used to manage the async jobs loading posting details. */		
		imageTasks = new PageLoadTask[3];

		ImageButton b = (ImageButton)getGDActionBar().findViewById(R.id.searchButton);
        b.setImageDrawable(getResources().getDrawable(R.drawable.search2));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
        return true;
	}
	
	/**
	 * Cancels the listing task and the three detail tasks with cancel(false), so a running task is
	 * not interrupted.
	 */
	@Override
	protected void onDestroy()
	{
		if (this.listTask != null)
		{
			this.listTask.cancel(false);
			this.listTask = null;
		}
		if (this.imageTasks != null)
		{
			for (int i = 0; i < this.imageTasks.length; i++)
			{
				if (this.imageTasks[i] != null)
				{
					this.imageTasks[i].cancel(false);
					this.imageTasks[i] = null;
				}
			}
		}

		super.onDestroy();
	}
	
	/**
	 * No menu items are handled; every selection returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		default:
			return(false);
		}
	}
}
