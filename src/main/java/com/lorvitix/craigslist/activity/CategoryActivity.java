/*
 * Lists the categories of the currently selected section from the local category_table, and
 * refreshes that table from the network when needed. onCreate fills the list from the database
 * first, then calls loadCategories, which may start a PageLoadTask running a CategoryListPage.
 * onTaskFinished stores the parsed categories and reads the table again. The loading flag and
 * loadTask are shared by these steps, so loadCategories starts no new fetch while one is marked as
 * running. A QuickActionGrid built from the ItemLabel array lets the user pick the section, and
 * showSection updates the title and action bar icon to match it.
 */
package com.lorvitix.craigslist.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lorvitix.craigslist.R;
import com.lorvitix.craigslist.database.CategoryTable;
import com.lorvitix.craigslist.net.CategoryListPage;
import com.lorvitix.craigslist.net.PageFetcher;
import com.lorvitix.craigslist.net.PageLoadTask;
import com.lorvitix.craigslist.net.TaskListener;
import com.lorvitix.craigslist.state.Listing;

import greendroid.app.GDListActivity;
import greendroid.widget.QuickActionWidget;
import greendroid.widget.NormalActionBarItem;
import greendroid.widget.QuickActionGrid;
import greendroid.widget.ActionBarItem;

import java.util.ArrayList;

public class CategoryActivity extends GDListActivity implements TaskListener {

	private CategoryAdapter adapter;
	ItemLabel[] categories;
	private QuickActionWidget sectionGrid;
	ArrayList categoryList;
	private boolean loading;
    private QuickActionWidget.OnQuickActionClickListener gridListener = new CategorySelectionListener(this);
    private ProgressDialog progressDialog = null;
    private PageLoadTask loadTask = null;
    ActionBarItem actionItem;
    
    /**
     * A fetch starts when forceReload is set, on the first run (CATEGORY_VERSION not yet above 0),
     * when the list is empty, when no location URL was stored, or when the stored one differs from
     * LOCATION_URL. Nothing starts while loading is true.
     */
    private void loadCategories(boolean forceReload)
    {
    	if (!loading)
    	{
    		boolean reload = forceReload;
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    		// Marks the first run by writing version 1, so later calls no longer force a reload
    		// through this check.
    		if (prefs.getInt("CATEGORY_VERSION", 0) <= 0)
    		{
    			SharedPreferences.Editor editor = prefs.edit();
    			editor.putInt("CATEGORY_VERSION", 1);
    			editor.commit();
    			reload = true;
    		}
    		
    		// onCreate fills categoryList from the database before this call, so an empty list
    		// means the query found no rows for the selected section.
    		if (categoryList.size() == 0)
    			reload = true;
    		
            String url = PreferenceManager.getDefaultSharedPreferences(this).getString("LOCATION_URL", "http://sfbay.craigslist.org/");
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String storedUrl = prefs.getString("STORED_CATAGORY_LOCATION_URL", null);
            
            // Check if the user has changed locations
            if (url != null)
            {
                if (storedUrl == null)
                	reload = true;
                else if (storedUrl.compareTo(url) != 0)
                	reload = true;
    	        if (reload)
    			{
    				loading = true;
    	            progressDialog = ProgressDialog.show(CategoryActivity.this, "", "Loading. Please wait...",true, true);
    	            CategoryListPage task = new CategoryListPage(url);
    	            loadTask = new PageLoadTask();
    	            loadTask.setListener(this);
    	            loadTask.execute(task);
    	            // Set the stored URL to the one we are currently loading. If for some reason this
    	            // fails to load, don't try to reload it again.
    	            SharedPreferences.Editor editor = prefs.edit();
    	            // The URL is stored as soon as the fetch starts, so a failed fetch is not
    	            // retried for the same location until a forced refresh.
    	            editor.putString("STORED_CATAGORY_LOCATION_URL", url);
    	            editor.commit();
    			}
            }
    	}
    }
	
    private void setupGrid()
    {
        // Each ItemLabel becomes one grid action, in array order, so categories must be built
        // before this runs.
        sectionGrid = new QuickActionGrid(this);
        for (ItemLabel item : categories)
        	sectionGrid.addQuickAction(item);
        
        sectionGrid.setOnQuickActionClickListener(gridListener);
    }

	/**
	 * Replaces the contents of categoryList with the category_table rows of the SELECTED_SECTION
	 * preference ("For Sale" by default), sorted by section and then by name. The section "All"
	 * drops the WHERE clause and returns every row. Rows are gathered in a separate list, added in
	 * one step, and the adapter is then notified, so categoryList and adapter must already exist.
	 */
	final void loadCategoriesFromDb()
	{
		CategoryTable categoryTable = new CategoryTable(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String selectedSection = prefs.getString("SELECTED_SECTION", "For Sale");
		
        // "All" means no section filter
    	if (selectedSection.compareTo("All") == 0)
    		selectedSection = null;
        
    	categoryList.clear();
        ArrayList <Listing>source = new ArrayList<Listing>();
        
		String[] columns = {"name", "url", "section"};
		// If this is null we return all categories
		String selection = null;
		String[] selectionArgs = null;
		if (selectedSection != null)
		{
			selection = "section = ?";
			selectionArgs = new String[] {selectedSection};
		}

		String orderBy = "section ASC, name ASC";
		
		SQLiteDatabase db = categoryTable.getReadableDatabase();

		Cursor cursor = db.query("category_table", columns, selection, selectionArgs, null, null, orderBy);
		
		// moveToFirst returns false on an empty result, so the list ends up cleared.
		if (cursor.moveToFirst())
		{
			do
			{
				Listing item = new Listing();
				item.label = cursor.getString(0);
				item.link = cursor.getString(1);
				item.section = cursor.getString(2);
				source.add(item);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		
		categoryList.addAll(source);
        adapter.notifyDataSetChanged();
	}
	
	/**
	 * Clears the loading state whatever the outcome, which lets loadCategories start again. The
	 * progress dialog it dismisses is the one shown when the CategoryListPage fetch started.
	 */
	@Override
	public final void onTaskFinished(PageFetcher task) {
		loading = false;
		loadTask = null;
		if (task instanceof CategoryListPage)
		{
            progressDialog.dismiss();
			if (task.succeeded)
			{
				CategoryListPage categoryPage = (CategoryListPage)task;
				ArrayList fetched = categoryPage.parseCategories();
				// Only a result with more than 100 categories replaces the table. With, say, 80
				// parsed rows the old table stays as it was, and the list is still read back from
				// it.
				if (fetched.size() > 100)
				{
					CategoryTable categoryTable = new CategoryTable(CategoryActivity.this);
					categoryTable.clearTable();
	        		categoryTable.insertCategories(fetched);
				}
				
        		loadCategoriesFromDb();
			}
		}
		
	}

	/**
	 * Stores the chosen listing's label, link and section under CATEGORY_NAME, CATEGORY_URL and
	 * SECTION_NAME.
	 */
	final void saveCategory(Listing item)
	{
    	// Need to mark the category we chose as active
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = prefs.edit();
      	editor.putString("CATEGORY_NAME", item.label);
     	editor.putString("CATEGORY_URL", item.link);
     	editor.putString("SECTION_NAME", item.section);
     	editor.commit();
	}
	
	/**
	 * Looks for the ItemLabel whose title exactly matches the section and uses its drawable. A
	 * section with no match keeps the ic_all icon. Needs categories and actionItem to be set,
	 * which onCreate does first.
	 */
	final void showSection(String section)
	{
		setTitle("Choose Categories - " + section);
		Drawable drawable = getResources().getDrawable(R.drawable.ic_all);
		for (ItemLabel item : categories)
		{
			if (section.compareTo((String) item.mTitle) == 0)
			{
				drawable = item.mDrawable;
				break;
			}
		}
		actionItem.setDrawable(drawable);
	}
	
    @Override
    public final boolean onHandleActionBarItemClick(ActionBarItem item, int position)
    {
    	// Position 0 is the single item added in onCreate, and the grid opens anchored to its
    	// view.
    	switch(position)
    	{
    	case 0:
        	onShowGrid(item.getItemView());
    		break;
    	default:
			return super.onHandleActionBarItemClick(item, position);
    	}
		return true;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from an activity started from here closes this one as well.
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
		// The list and adapter must exist before loadCategoriesFromDb and loadCategories run just
		// below.
		categoryList = new ArrayList();
        adapter = new CategoryAdapter(this, this, categoryList);
    	setListAdapter(adapter);
        getListView().setOnItemClickListener(new CategoryItemClickListener(this));
        loading = false;
        loadCategoriesFromDb();
        loadCategories(false);
        

        ListView view = getListView();
        view.setDivider(new ColorDrawable(0xffe2e4ec));
    	view.setDividerHeight(0);
    	
    	// The titles are compared with the SELECTED_SECTION value in showSection, so they must
    	// match the stored section strings exactly.
    	categories = new ItemLabel[] {
                new ItemLabel(this, R.drawable.ic_sale, "For Sale"),
                new ItemLabel(this, R.drawable.ic_services, "Services"),
                new ItemLabel(this, R.drawable.ic_housing, "Housing"),
                new ItemLabel(this, R.drawable.ic_gig, "Gigs"),
            	new ItemLabel(this, R.drawable.ic_forum, "Community"),
                new ItemLabel(this, R.drawable.ic_job, "Resumes"),
            	new ItemLabel(this, R.drawable.ic_personal, "Personals"),
                new ItemLabel(this, R.drawable.ic_job, "Jobs"),
                new ItemLabel(this, R.drawable.ic_all, "All")
        };
        
    	setupGrid();
    	
        actionItem = getGDActionBar().newActionBarItem(NormalActionBarItem.class);
        actionItem.setDrawable(R.drawable.ic_sale);
        addActionBarItem(actionItem);
        // Shows the section saved in preferences, using the same "For Sale" default as
        // loadCategoriesFromDb.
        showSection(PreferenceManager.getDefaultSharedPreferences(this).getString("SELECTED_SECTION", "For Sale"));
        
        ImageButton button = (ImageButton)getGDActionBar().findViewById(R.id.gd_action_bar_home_item);
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_all));
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_category, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
    	// A fetch still in progress is cancelled when the activity is destroyed.
    	if (loadTask != null)
    	{
    		loadTask.cancel(false);
    		loadTask = null;
    	}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_category:
			onShowGrid(actionItem.getItemView());
			return true;
		// Sets forceReload, so the fetch starts even when the stored location URL has not changed.
		case R.id.menu_refresh:
	        loadCategories(true);
			return true;
		default:
			return false;
		}
	}
	
    public void onShowGrid(View button)
    {
        sectionGrid.show(button);
    }
}
