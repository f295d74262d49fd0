/*
 * A search home screen that reads the location, category and search filters from default shared
 * preferences, shows them in summary labels, and turns them into a ListInfo for the item list. The
 * location, category and settings pickers write those preferences; when any of them returns,
 * onActivityResult redraws the summary. onCreate also fetches the app details page when the last
 * check was at least five days earlier, and onTaskFinished offers an upgrade when the published
 * version is newer. Posting and favorites open from both the options menu and the action bar.
 */
package com.lorvitix.craigslist.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvitix.craigslist.R;
import com.lorvitix.craigslist.net.AppDetailsPage;
import com.lorvitix.craigslist.net.PageFetcher;
import com.lorvitix.craigslist.net.PageLoadTask;
import com.lorvitix.craigslist.net.TaskListener;
import com.lorvitix.craigslist.state.AppSession;
import com.lorvitix.craigslist.state.ListInfo;
import com.lorvitix.craigslist.state.Metro;
import com.lorvitix.craigslist.state.RecentMetros;
import com.lorvitix.craigslist.text.RegexScanner;
import com.lorvitix.craigslist.text.Version;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBarItem;

import java.util.ArrayList;

public class SearchActivity extends GDActivity implements TaskListener {
  
  /**
   * A cancelable alert with one OK button, used for prompts about a missing location or category.
   */
  private void showMessage(String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message)
           .setCancelable(true)
           .setPositiveButton("OK", new CancelDialogListener(this));
    AlertDialog alert = builder.create();
    alert.show();
  }
  
  /**
   * Builds the list request from saved preferences and opens the item list. With applyFilters it adds
   * the typed query and saved search settings; browse leaves them out.
   */
  private void startSearch(boolean applyFilters) {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    ListInfo li = new ListInfo();
    
    li.locationName = pref.getString("LOCATION_NAME", null);
    li.locationUrl = pref.getString("LOCATION_URL", null);
    li.categoryName = pref.getString("CATEGORY_NAME", null);
    li.categoryUrl = pref.getString("CATEGORY_URL", null);
    
    // Both the location URL and the category URL must be saved; if either is missing the user gets
    // a prompt and no list opens.
    if (li.locationUrl == null) {
      showMessage("Please choose your location");
      return;
    }
    if (li.categoryUrl == null) {
      showMessage("Please choose your category");
      return;
    }
    if (applyFilters) {
      li.filtered = true;
      
      EditText text = (EditText)findViewById(R.id.say_text);
      if (text != null)
        li.query = text.getText().toString();
            
      li.priceMax = pref.getString("SEARCH_PRICE_MAX", null);
      li.priceMin = pref.getString("SEARCH_PRICE_MIN", null);
      
      // Has-image is stored as an int; any nonzero value counts as true.
      if (0 != pref.getInt("SEARCH_HAS_IMAGE", 0))
        li.hasImage = true;
      else
        li.hasImage = false;
      
      li.searchScope = pref.getString("SEARCH_SCOPE", null);
      // The stored scope label becomes a one-letter code: "Title Only" gives "T", and any other
      // value, including none, gives "A".
      if (li.searchScope != null && li.searchScope.compareTo("Title Only") == 0)
        li.searchScope = "T";
      else
        li.searchScope = "A";
      li.sortOrder = pref.getString("SEARCH_SORT_ORDER", null);
      // Sort labels become URL fragments; for example "Low Price" becomes "&sort=priceasc", while
      // an unknown label or no label gives an empty string.
      if (li.sortOrder != null) {
        if (li.sortOrder.compareTo("Best Match") == 0)
          li.sortOrder = "&sort=rel";
        else if (li.sortOrder.compareTo("Low Price") == 0)
          li.sortOrder = "&sort=priceasc";
        else if (li.sortOrder.compareTo("High Price") == 0)
          li.sortOrder = "&sort=pricedsc";
        else
          li.sortOrder = "";
      } else
        li.sortOrder = "";
    }

    // Text in parentheses in the category name is prepended to the query and marks the search as
    // filtered even when browsing; for a category "Bikes (road)" and typed "carbon" the query
    // becomes "road carbon".
    String categoryQuery = RegexScanner.extractGroup(li.categoryName, "\\((.*)\\)");
    if (categoryQuery != null && categoryQuery.length() > 0) {
      // The query is still null here when browsing or when the text field is absent, so the
      // category text alone becomes the query.
      if (li.query != null)
        li.query = categoryQuery + " " + li.query;
      else
        li.query = categoryQuery;
      li.filtered = true;
    }

    // open item list
    Intent intent = new Intent(this, ItemListActivity.class);
    Bundle b = new Bundle();
    // The ListInfo is handed over through the session value, not the intent, so the bundle
    // attached below stays empty.
    AppSession.putValue("ListInfoFromSearchActivity", li);
    
    intent.putExtra("bundle", b);
    intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Craigslist");

    startActivity(intent);
    
  }
  
  /**
   * Hides the soft keyboard before starting a filtered search with the typed text.
   */
  public void search(View view) {
    // hide the soft keyboard
    EditText text = (EditText)findViewById(R.id.say_text);
    InputMethodManager imm = (InputMethodManager)getSystemService(
        Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
    
    startSearch(true);
  }
  
  private void openFavorites() {
    Intent intent = new Intent(this, ItemListActivity.class);
    
    Bundle b = new Bundle();
    // Opens the item list with type "favorite" and no ListInfo in the session.
    b.putString("type", "favorite");
    intent.putExtras(b);
    
    intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Craigslist");
    
    startActivity(intent);
  }

  public void browse(View view) {
    startSearch(false);        
  }
  
  public void selectLocation(View view) {
    Intent intent = new Intent(this, StateActivity.class);
    // All three pickers use request code 100; onActivityResult ignores the code and the result and
    // just redraws the summary.
    this.startActivityForResult(intent, 100);
  }

  public void searchSettings(View view) {
    Intent intent = new Intent(this, SearchSettingActivity.class);
    this.startActivityForResult(intent, 100);
  }

  public void selectCategory(View view) {
    Intent intent = new Intent(this, CategoryActivity.class);
    this.startActivityForResult(intent, 100);
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    refreshSummary();
  }
  
  /**
   * Copies saved names into the summary labels; a name that is not set leaves that label's text as
   * it was.
   */
  final void refreshSummary() {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    TextView categoryLabel = (TextView) findViewById(R.id.label_category);
    TextView sectionLabel = (TextView) findViewById(R.id.label_section);
    TextView locationLabel = (TextView) findViewById(R.id.location);
    TextView stateLabel = (TextView) findViewById(R.id.state);
    Button settingsButton = (Button) findViewById(R.id.settings);

    String s = pref.getString("LOCATION_NAME", null);
    if (s != null) {
      locationLabel.setText(s);
    }
    
    s = pref.getString("STATE_NAME", null);
    if (s != null) {
      stateLabel.setText(s);
    }
    
    s = pref.getString("CATEGORY_NAME", null);
    if (s != null) {
      categoryLabel.setText(s);
    }
    
    s = pref.getString("SECTION_NAME", null);
    if (s != null) {
      sectionLabel.setText(s);
    }
    
    // The settings button gets an asterisk and the changed background when any filter is off its
    // default: a non-empty price, has-image set, a sort other than "Recent", or a scope other than
    // "Entire Post"; unset sort and scope count as default.
    if (settingsButton != null) {
      boolean changed = false;
      SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
      s = p.getString("SEARCH_PRICE_MAX", null);
      if (s != null && s.length() > 0)
        changed = true;
      s = p.getString("SEARCH_PRICE_MIN", null);
      if (s != null && s.length() > 0)
        changed = true;
      int b = p.getInt("SEARCH_HAS_IMAGE", 0);
      if (b != 0)
        changed = true;
      s = p.getString("SEARCH_SORT_ORDER", null);
      if (s != null && s.compareTo("Recent") != 0)
        changed = true;
      s = p.getString("SEARCH_SCOPE", null);
      if (s != null && s.compareTo("Entire Post") != 0)
        changed = true;
      if (!changed) {
        settingsButton.setText("Search Settings");
        settingsButton.setBackgroundResource(R.drawable.settings_button_default);        
      } else {
        settingsButton.setText("Search Settings*");
        settingsButton.setBackgroundResource(R.drawable.settings_button_changed);        
      }
    }
  }

  @Override
  public final void onTaskFinished(PageFetcher task) {
    // Only a successful app details fetch is handled; other tasks and failures are ignored.
    if (task.succeeded && task instanceof AppDetailsPage) {
      String content = ((AppDetailsPage)task).fetch();
      String versionString = RegexScanner.extractGroup(content, "<dt>Current Version:</dt><dd>([^<>]*)</dd>");
      Version remoteVersion = Version.parse(versionString);
      String version = null;
      try {
        // If the package lookup throws, version stays null and is parsed as null.
        version = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
      } catch (Exception ex) { }
      Version localVersion = Version.parse(version);
      // The upgrade dialog appears only when the published version is newer than the installed
      // one.
      if (remoteVersion.isNewerThan(localVersion)) {
        
        String message = "Newer version " + remoteVersion.toString() + " is available. Do you want to upgrade?";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNeutralButton("Upgrade", new UpgradeListener(this));
        builder.setMessage(message)
               .setCancelable(true)
               .setPositiveButton("Cancel", new NoOpDialogListener(this));
        AlertDialog alert = builder.create();
        alert.show();
      }
    }
  }    
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setActionBarContentView(R.layout.search_home);
    
    addActionBarItem(ActionBarItem.Type.Compose);
    addActionBarItem(ActionBarItem.Type.Star);
    
    refreshSummary();
    
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    long lastCheck = pref.getLong("", 0);
    long current = System.currentTimeMillis();
    // 5 * 24 * 60 * 60 * 1000 is 432,000,000 ms, five days, which fits in an int; on first run the
    // stored time is 0, so the check runs.
    if (current >= lastCheck + 5 * 24 * 60 * 60 * 1000) {
      SharedPreferences.Editor editor = pref.edit();
      // The time is stored before the fetch starts, so a failed fetch also waits five days before
      // the next try.
      editor.putLong("", current);
      editor.commit();
      AppDetailsPage version = new AppDetailsPage(getPackageName());
      PageLoadTask task = new PageLoadTask();
      task.setListener(this);
      task.execute(version);
    }
    
    EditText text = (EditText)findViewById(R.id.say_text);
    text.setOnEditorActionListener(new SearchEditorActionListener(this));
        
    // Hands the application context to the session at the end of each onCreate.
    AppSession.setContext(getApplicationContext());
 }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_home, menu);
    
    return true;
  }
  
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.menu_item_locations:      
      // open recent locations 
      ArrayList<Metro> locations = RecentMetros.loadRecent(this);
      // Names are copied in the same order as the loaded list, so a chosen index matches the same
      // Metro.
      String[] names = new String[locations.size()];
      int i = 0;
      for (Metro metro : locations)
      {
        names[i] = metro.name;
        i++;
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Recent Locations");
      builder.setItems(names, new LocationChoiceListener(this));
      builder.create().show();
      return true;
    case R.id.menu_item_post:
      openPostSelection();
      return true;
    case R.id.menu_item_favorits:
      openFavorites();
      return true;
    }
    return false;
  }

  @Override
  public final boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
    // Positions follow the order of the addActionBarItem calls in onCreate: 0 is Compose and 1 is
    // Star.
    switch (position) {
    case 0:
      openPostSelection();
      return true;
    case 1:
      openFavorites();
      return true;
    default:
      return super.onHandleActionBarItemClick(item, position);
    }        
  }
  
  private void openPostSelection() {
    // Posting needs a saved location, because the posting root screen loads LOCATION_URL; it is
    // started without waiting for a result.
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    String locationUrl = pref.getString("LOCATION_URL", null);
    if (locationUrl == null) {
      showMessage("Please choose your location");
      return;
    }
    Intent intent = new Intent(this, PostSelectionActivity.class);
    Bundle b = new Bundle();
    b.putString("type", "Category");
    intent.putExtras(b);
    this.startActivity(intent);
  }

}
