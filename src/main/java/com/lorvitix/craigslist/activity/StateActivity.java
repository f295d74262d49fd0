/*
 * Lists the states of the selected region, read from the local metro table. When the table yields
 * no rows, or the user asks for a refresh, fetchSites downloads the sites page in the background.
 * onTaskFinished then parses it, replaces the table and reloads the list. The region comes from
 * the SELECTED_REGION preference, defaulting to "US", and the region dialog and the title are
 * driven from it.
 */
package com.lorvitix.craigslist.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lorvitix.craigslist.R;
import com.lorvitix.craigslist.database.MetroTable;
import com.lorvitix.craigslist.net.PageFetcher;
import com.lorvitix.craigslist.net.PageLoadTask;
import com.lorvitix.craigslist.net.StateListPage;
import com.lorvitix.craigslist.net.TaskListener;
import com.lorvitix.craigslist.state.Pair;

import greendroid.app.GDListActivity;
import greendroid.widget.ActionBarItem;

import java.util.ArrayList;

public class StateActivity extends GDListActivity implements TaskListener {

  /**
   * The adapter built in onCreate holds this same list. loadStates clears and refills it in place,
   * so the field must not be reassigned after the adapter exists.
   */
  ArrayList stateRegions;

  private StateListAdapter adapter;

  /**
   * Stops fetchSites from starting a second load; onTaskFinished clears it.
   */
  private boolean loading;

  /**
   * Non-null only while a fetch is running; onDestroy uses it to cancel the task and close the
   * dialog.
   */
  private PageLoadTask loadTask = null;

  /**
   * Shown by fetchSites and dismissed when the page arrives or the activity is destroyed.
   */
  private ProgressDialog progressDialog = null;

  private void showRegionDialog() {
    final CharSequence[] items = {
        "US", "Canada", "Europe", "Asia, Pacific and Middle East", "Oceania",
        "Latin America and Caribbean", "Africa"
    };
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Choose Country/Continent");
    // The listener gets the same label array as the dialog, so the clicked index and its label
    // stay paired.
    builder.setItems(items, new RegionChoiceListener(this, items));
    AlertDialog alert = builder.create();
    alert.show();
  }

  private void fetchSites() {
    // A second request while a fetch runs is dropped, so only one task and one progress dialog
    // exist at a time.
    if (loading) {
      return;
    }
    // Mark as loading.
    loading = true;

    progressDialog = ProgressDialog.show(StateActivity.this, "", "Loading. Please wait...", true,
        true);

    String listPageUrl = "http://www.craigslist.org/about/sites";
    StateListPage page = new StateListPage(listPageUrl);

    // Start task.
    loadTask = new PageLoadTask();
    loadTask.setListener(StateActivity.this);
    loadTask.execute(page);
  }

  final void loadStates() {
    // Get the current selected region.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String regionName = prefs.getString("SELECTED_REGION", "US");

    MetroTable metroTable = new MetroTable(this);
    // Rows are collected into a separate list and added in one step after the cursor is read.
    stateRegions.clear();
    ArrayList states = new ArrayList();
    String[] columns = {"state", "region"};
    SQLiteDatabase db = metroTable.getReadableDatabase();
    // Distinct query: three metros in one state and region give a single row, and rows come sorted
    // by state name.
    Cursor cursor = db.query(true, "metro_table", columns, "region=?", new String[] {regionName},
        null, null, "state ASC", null);
    if (cursor.moveToFirst()) {
      do {
        Pair stateRegion = new Pair();
        stateRegion.key = cursor.getString(0);
        stateRegion.value = cursor.getString(1);
        states.add(stateRegion);
      } while (cursor.moveToNext());
    }
    cursor.close();
    db.close();
    stateRegions.addAll(states);

    // Scrolls back to the top so a new region does not open at the old scroll offset.
    getListView().setSelectionAfterHeaderView();
    adapter.notifyDataSetChanged();
  }

  @Override
  public final void onTaskFinished(PageFetcher pageTask) {
    // Cleared before parsing so a refresh can start again even if handling below fails.
    loading = false;
    loadTask = null;

    if (pageTask instanceof StateListPage) {
      // Get states.
      StateListPage listPage = (StateListPage) pageTask;
      ArrayList metros = listPage.parseStates();

      // Save metro areas into database.
      MetroTable metroTable = new MetroTable(this);
      // The table is emptied before inserting, so a refresh replaces metros instead of duplicating
      // them.
      metroTable.clearTable();
      metroTable.insertMetroAreas(metros);

      // Refresh screen.
      loadStates();

      // Hide indicator.
      progressDialog.dismiss();
    }
  }

  final void setRegionTitle(String regionName) {
    this.setTitle("Choose Locations - " + regionName);
  }

  @Override
  public final boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
    // Position 0 is the single List item added in onCreate.
    switch (position) {
      case 0:
        showRegionDialog();
        return true;
      default:
        return super.onHandleActionBarItemClick(item, position);
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    // Whatever the started activity returns, this screen closes too.
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Create the adapter.
    this.stateRegions = new ArrayList();
    adapter = new StateListAdapter(this, this, stateRegions);
    setListAdapter(adapter);

    // Set the click listener for each item.
    ListView listView = getListView();
    listView.setOnItemClickListener(new StateItemClickListener(this));

    // Init state;
    loading = false;

    // Load from database.
    loadStates();

    // If there is no metro in database, we load from web.
    if (stateRegions.size() == 0) {
      // The list is only empty if the table has no rows for the selected region, for example on
      // first run.
      fetchSites();
    }

    // Set divider.
    listView.setDivider(new ColorDrawable(0xFF999999));
    // With a height of 0 the divider takes no space.
    listView.setDividerHeight(0);

    // Set title.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String regionName = prefs.getString("SELECTED_REGION", "US");
    setRegionTitle(regionName);

    // Change image
    ImageButton upButton = (ImageButton) getGDActionBar().findViewById(R.id.gd_action_bar_up_icon);
    // Replaces the action bar's up icon with the back image.
    upButton.setImageResource(R.drawable.gd_action_bar_back);

    // Change type.
    addActionBarItem(ActionBarItem.Type.List);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.region_options_menu, menu);

    return true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Only a running fetch needs cleanup; cancel(false) does not interrupt a load already in
    // progress.
    if (loadTask != null) {
      loadTask.cancel(false);
      loadTask = null;
      progressDialog.dismiss();
    }
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_choose_country:
        showRegionDialog();
        return true;
      case R.id.menu_refresh_state:
        fetchSites();
        return true;
      default:
        // Unknown items return false so normal menu handling continues.
        return false;
    }
  }

}
