/*
 * Lists metros in one of two ways. If a "state" extra is given, it reads metro_table rows for that
 * state. Otherwise, if a complete metro comes in the extras, it fetches that metro's page and
 * lists its sublinks. loadMetros picks the branch. For a fetch, onTaskFinished later replaces the
 * shared metros list that backs CityListAdapter. The loading flag and loadTask track the fetch so
 * that only one starts, and so that onDestroy can cancel it.
 */
package com.lorvitix.craigslist.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lorvitix.craigslist.R;
import com.lorvitix.craigslist.database.MetroTable;
import com.lorvitix.craigslist.net.PageFetcher;
import com.lorvitix.craigslist.net.PageLoadTask;
import com.lorvitix.craigslist.net.SublinkPage;
import com.lorvitix.craigslist.net.TaskListener;
import com.lorvitix.craigslist.state.Metro;

import greendroid.app.GDListActivity;

import java.util.ArrayList;

public class CityActivity extends GDListActivity implements TaskListener {

	private CityListAdapter metroAdapter;
	ArrayList metros;
	private boolean loading;
    private ProgressDialog progressDialog = null;
    private PageLoadTask loadTask = null;
    private Metro selectedMetro;
    private String state;
    
    /**
     * state takes priority over selectedMetro. With neither set, nothing is loaded and the list
     * stays empty.
     */
    private void loadMetros()
    {
    	if (state != null)
    	{
    		MetroTable table = new MetroTable(this);
    		metros.clear();
    		
            ArrayList <Metro>source = new ArrayList<Metro>();
            
    		String[] columns = {"name", "url", "state", "region"};
    		String selection = "state=?";

    		String orderBy = "name ASC";
    		
    		SQLiteDatabase db = table.getReadableDatabase();

    		// Rows are matched on the exact state value and ordered by name.
    		Cursor cursor = db.query("metro_table", columns, selection, new String[] {state}, null, null, orderBy);
    		
    		if (cursor.moveToFirst())
    		{
    			do
    			{
    				Metro metro = new Metro();
    				metro.name = cursor.getString(0);
    				metro.url = cursor.getString(1);
    				metro.state = cursor.getString(2);
    				metro.region = cursor.getString(3);
    				
    				source.add(metro);
    			} while (cursor.moveToNext());
    		}

    		cursor.close();
    		db.close();
    		
    		// Flags the listed major metros before the rows reach the adapter.
    		for (Metro m : source)
    		{
		        if (isDefaultMetro(m))
		        	m.isDefault = true;
	        }

    		metros.addAll(source);
            metroAdapter.notifyDataSetChanged();
    	}
    	else if (selectedMetro != null)
    	{
    		if (!loading)
    		{
    			loading = true;
	            progressDialog = ProgressDialog.show(CityActivity.this, "", "Loading. Please wait...",true, true);

	            SublinkPage task = new SublinkPage(selectedMetro.url);
	            loadTask = new PageLoadTask();
	            loadTask.setListener(this);
	            loadTask.execute(task);
    		}
    	}
    }
    
    // Major metros that are flagged as defaults in the list
    private static boolean isDefaultMetro(Metro metro)
    {
        // Uses an exact string comparison, so a URL that differs in any way, such as by a trailing
        // slash, does not count as a default.
        for (String url : new String[] {"http://phoenix.craigslist.org", "http://losangeles.craigslist.org",
                "http://sandiego.craigslist.org", "http://sfbay.craigslist.org", "http://washingtondc.craigslist.org",
                "http://fortlauderdale.craigslist.org", "http://fortmyers.craigslist.org",
                "http://miami.craigslist.org", "http://tampa.craigslist.org", "http://westpalmbeach.craigslist.org",
                "http://atlanta.craigslist.org", "http://honolulu.craigslist.org", "http://chicago.craigslist.org",
                "http://boston.craigslist.org", "http://detroit.craigslist.org", "http://minneapolis.craigslist.org",
                "http://newyork.craigslist.org", "http://portland.craigslist.org", "http://dallas.craigslist.org",
                "http://seattle.craigslist.org", "http://vancouver.craigslist.ca", "http://toronto.craigslist.ca"})
        {
            if (metro.url.compareTo(url) == 0)
                return true;
        }
        return false;
    }
    
	@Override
	public final void onTaskFinished(PageFetcher task) {
		loading = false;
		loadTask = null;
		if (task instanceof SublinkPage)
		{
            progressDialog.dismiss();
            SublinkPage sublinkPage = (SublinkPage)task;
			if (task.succeeded)
			{
				ArrayList sublinks = sublinkPage.listSublinks(selectedMetro);
        		
        		metros.clear();
        		metros.addAll(sublinks);
	            metroAdapter.notifyDataSetChanged();
			}
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from an activity started from here closes this one as well.
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		state = extras.getString("state");
		
		Metro metro = new Metro();
		metro.name = extras.getString("MetroItem.name");
		metro.url = extras.getString("MetroItem.url");
		metro.state = extras.getString("MetroItem.state");
		metro.region = extras.getString("MetroItem.region");
		// selectedMetro is set only when all four metro extras are present. A partial set leaves
		// it null, and then only the state branch can load anything.
		if (metro.name != null && metro.url != null && metro.state != null && metro.region != null)
			selectedMetro = metro;
		
		// The list and adapter must exist before loadMetros runs below.
		metros = new ArrayList();
        metroAdapter = new CityListAdapter(this, this, metros);
    	setListAdapter(metroAdapter);
        getListView().setOnItemClickListener(new CityItemClickListener(this));
        loading = false;
        loadMetros();
        
        ListView view = getListView();
        view.setDivider(new ColorDrawable(0xff999999));
    	view.setDividerHeight(0);
    	
        // The title follows the same priority as loadMetros: the state first, then the metro name,
        // then a plain title.
        if (state != null)
        	setTitle("Locations - " + state);
        else if (selectedMetro != null)
        	setTitle("Locations - " + selectedMetro.name);
        else
        	setTitle("Locations");

        
        ImageButton button = (ImageButton)getGDActionBar().findViewById(R.id.gd_action_bar_home_item);
        button.setImageResource(R.drawable.ic_locations);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
    	// An unfinished sublink fetch is cancelled when the activity goes away, with its dialog.
    	if (loadTask != null)
    	{
    		loadTask.cancel(false);
    		loadTask = null;
    		progressDialog.dismiss();
    	}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		}
		return false;
	}
}
