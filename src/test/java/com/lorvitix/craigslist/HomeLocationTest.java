/*
 * Covers the home screen: what it shows from saved preferences, where its buttons and bar items
 * lead, the state, city and sub-area screens that pick a location, the recent-locations menu and
 * the timed version prompt at start. Each test builds the real launcher activity through home,
 * then moves on by building each next activity from the intent the previous screen started.
 * Results travel back through receiveResult. The helpers text, rows and tap read or click list
 * rows through their adapters, given the id of the row's text view.
 */
package com.lorvitix.craigslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvitix.craigslist.activity.CityActivity;
import com.lorvitix.craigslist.activity.ItemListActivity;
import com.lorvitix.craigslist.activity.PostSelectionActivity;
import com.lorvitix.craigslist.activity.SearchActivity;
import com.lorvitix.craigslist.activity.SearchSettingActivity;
import com.lorvitix.craigslist.activity.StateActivity;
import com.lorvitix.craigslist.state.Metro;
import com.lorvitix.craigslist.state.RecentMetros;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The home screen, choosing a location (states, metros, sub-areas), recent locations and the
 * version check at start.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeLocationTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

  /** Opens the launcher screen; the version check is marked as just done unless asked for. */
  private SearchActivity home(boolean versionCheck) {
    if (!versionCheck)
      prefs.edit().putLong("", System.currentTimeMillis()).commit();
    // Resolves the launcher intent from the manifest, so the test also shows that SearchActivity
    // is the launcher entry.
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    assertEquals(SearchActivity.class.getName(), launch.getComponent().getClassName());
    return Robolectric.buildActivity(SearchActivity.class, launch).setup().get();
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static ListView list(Activity activity) {
    return (ListView) activity.findViewById(android.R.id.list);
  }

  private static List<String> rows(ListView list, int textId) {
    List<String> texts = new ArrayList<String>();
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId))
          .getText().toString());
    return texts;
  }

  private static void tap(ListView list, String text, int textId) {
    int pos = rows(list, textId).indexOf(text);
    assertTrue(text + " listed", pos >= 0);
    // Passes the adapter's own id for that position, in case a listener reads it.
    list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
  }

  private static String message(AlertDialog dialog) {
    return shadowOf(dialog).getMessage().toString();
  }

  /**
   * Drawables loaded from one resource share a constant state, so this tells which resource
   * supplied the background even though the drawable objects differ.
   */
  private static boolean sameBackground(View view, int drawableId) {
    return view.getBackground().getConstantState()
        == view.getResources().getDrawable(drawableId).getConstantState();
  }

  @Test
  public void homeShowsTheSavedChoicesAndSettingsMarkAndBarItemsOpenTheirScreens() {
    prefs.edit().putString("LOCATION_NAME", "boston").putString("LOCATION_URL", "http://boston.craigslist.org")
        .putString("STATE_NAME", "Massachusetts").putString("CATEGORY_NAME", "bikes")
        .putString("SECTION_NAME", "For Sale").putString("SEARCH_SORT_ORDER", "Recent")
        .putString("SEARCH_SCOPE", "Entire Post").commit();
    SearchActivity activity = home(false);
    assertEquals("boston", text(activity, R.id.location));
    assertEquals("Massachusetts", text(activity, R.id.state));
    assertEquals("bikes", text(activity, R.id.label_category));
    assertEquals("For Sale", text(activity, R.id.label_section));
    Button settings = (Button) activity.findViewById(R.id.settings);
    assertEquals("Search Settings", settings.getText().toString());
    // Stored Recent and Entire Post values leave the plain label and default background, so the
    // button is not marked as changed.
    assertTrue(sameBackground(settings, R.drawable.settings_button_default) && !sameBackground(settings, R.drawable.settings_button_changed));

    settings.performClick();
    Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(SearchSettingActivity.class.getName(), open.getComponent().getClassName());
    // Written here instead of through the settings screen; home rereads preferences when the
    // result arrives.
    prefs.edit().putInt("SEARCH_HAS_IMAGE", 1).commit();
    // RESULT_OK with no data is enough to refresh the button.
    shadowOf(activity).receiveResult(open, Activity.RESULT_OK, null);
    assertEquals("Search Settings*", settings.getText().toString());
    assertTrue(sameBackground(settings, R.drawable.settings_button_changed) && !sameBackground(settings, R.drawable.settings_button_default));

    // Bar item 0 opens the posting screen with type Category, and item 1 opens the item list in
    // favorite mode.
    Site.barItem(activity, 0).performClick();
    Intent compose = shadowOf(activity).getNextStartedActivity();
    assertEquals(PostSelectionActivity.class.getName(), compose.getComponent().getClassName());
    assertEquals("Category", compose.getStringExtra("type"));
    Site.barItem(activity, 1).performClick();
    Intent star = shadowOf(activity).getNextStartedActivity();
    assertEquals(ItemListActivity.class.getName(), star.getComponent().getClassName());
    assertEquals("favorite", star.getStringExtra("type"));
  }

  @Test
  public void choosingARegionStateMetroAndSubAreaSavesItAndHomeShowsIt() {
    Site.start();
    SearchActivity home = home(false);
    Site.button(home, "Location").performClick();
    Intent toStates = shadowOf(home).getNextStartedActivityForResult().intent;
    StateActivity states = Robolectric.buildActivity(StateActivity.class, toStates).setup().get();
    ListView stateList = list(states);
    // The state list fills only after the sites page has been read.
    Site.waitFor("the sites page", () -> stateList.getAdapter().getCount() > 0);
    assertEquals(Arrays.asList("Arizona", "California", "District of Columbia", "Florida", "Georgia",
        "Hawaii", "Illinois", "Massachusetts", "Michigan", "Minnesota", "New York", "Oregon", "Texas",
        "Washington"), rows(stateList, R.id.row_metro_list_first));

    // Bar item 0 opens a region picker; its item 1 is Canada, which replaces the list with
    // provinces and is saved as SELECTED_REGION.
    Site.barItem(states, 0).performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    assertEquals(Arrays.asList("British Columbia", "Ontario", "Quebec"),
        rows(stateList, R.id.row_metro_list_first));
    assertEquals("Canada", prefs.getString("SELECTED_REGION", null));

    tap(stateList, "Ontario", R.id.row_metro_list_first);
    // Each level starts the next one for a result, and that is how the chain unwinds further down.
    Intent toCities = shadowOf(states).getNextStartedActivityForResult().intent;
    CityActivity cities = Robolectric.buildActivity(CityActivity.class, toCities).setup().get();
    ListView cityList = list(cities);
    // Ontario's cities show straight after setup, with no wait for a page.
    assertEquals(Arrays.asList("Ottawa", "Toronto"), rows(cityList, R.id.city_item_text));

    tap(cityList, "Toronto", R.id.city_item_text);
    Intent toAreas = shadowOf(cities).getNextStartedActivityForResult().intent;
    CityActivity areas = Robolectric.buildActivity(CityActivity.class, toAreas).setup().get();
    ListView areaList = list(areas);
    // More than one row means the metro page was read; the first row is the metro itself, followed
    // by its sub-areas.
    Site.waitFor("the metro page", () -> areaList.getAdapter().getCount() > 1);
    assertEquals(Arrays.asList("Toronto", "city of toronto", "mississauga", "york region"),
        rows(areaList, R.id.city_item_text));

    // Picking a sub-area saves its name, its URL and the state, puts it first among recent metros,
    // and finishes the screen.
    tap(areaList, "mississauga", R.id.city_item_text);
    assertEquals("mississauga", prefs.getString("LOCATION_NAME", null));
    assertEquals("http://toronto.craigslist.ca/mss", prefs.getString("LOCATION_URL", null));
    assertEquals("Ontario", prefs.getString("STATE_NAME", null));
    assertEquals("mississauga", ((Metro) RecentMetros.loadRecent(context).get(0)).name);
    assertTrue(areas.isFinishing());

    // Each parent finishes on its child's cancelled result, and home then shows the saved choice.
    shadowOf(cities).receiveResult(toAreas, Activity.RESULT_CANCELED, null);
    assertTrue(cities.isFinishing());
    shadowOf(states).receiveResult(toCities, Activity.RESULT_CANCELED, null);
    assertTrue(states.isFinishing());
    shadowOf(home).receiveResult(toStates, Activity.RESULT_CANCELED, null);
    assertEquals("mississauga", text(home, R.id.location));
    assertEquals("Ontario", text(home, R.id.state));
  }

  @Test
  public void recentLocationsMenuOffersTheLastFourAndSavesTheChoice() {
    // Five metros are added oldest first.
    for (String name : new String[] {"albany", "boston", "chicago", "dallas", "eugene"}) {
      Metro m = new Metro();
      m.name = name;
      m.url = "http://" + name + ".craigslist.org";
      m.state = "State of " + name;
      m.region = "US";
      RecentMetros.addRecent(context, m);
    }
    SearchActivity activity = home(false);
    shadowOf(activity).clickMenuItem(R.id.menu_item_locations);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    List<String> items = new ArrayList<String>();
    for (CharSequence item : shadowOf(dialog).getItems())
      items.add(item.toString());
    // The menu shows the four most recent, newest first, so albany, added first, is dropped.
    assertEquals(Arrays.asList("eugene", "dallas", "chicago", "boston"), items);

    // Index 2 is chicago; choosing it saves all three location values and updates the home labels
    // at once.
    shadowOf(dialog).clickOnItem(2);
    assertEquals("chicago", prefs.getString("LOCATION_NAME", null));
    assertEquals("http://chicago.craigslist.org", prefs.getString("LOCATION_URL", null));
    assertEquals("State of chicago", prefs.getString("STATE_NAME", null));
    assertEquals("chicago", text(activity, R.id.location));
    assertEquals("State of chicago", text(activity, R.id.state));
  }

  @Test
  public void startChecksTheStoreAtMostEveryFiveDaysAndUpgradeOpensTheStorePage() {
    Site.start();
    SearchActivity activity = home(true);
    // The check time is stored as soon as the check starts, before any answer arrives.
    long checked = prefs.getLong("", 0);
    assertTrue(checked > 0);
    // The prompt appears only after the background check returns.
    Site.waitFor("the upgrade prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(message(prompt), message(prompt).contains("Newer version 1.2"));
    // The neutral button is the upgrade choice, which opens a view intent on the store page.
    prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent store = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("https://market.android.com/details?id=com.lorvitix.craigslist",
        store.getData().toString());

    // Four days back is 345,600,000 ms, still inside the five-day gap, so a fresh start neither
    // rewrites the time nor checks again.
    prefs.edit().putLong("", checked - 4L * 24 * 60 * 60 * 1000).commit();
    Robolectric.buildActivity(SearchActivity.class).setup();
    assertEquals(checked - 4L * 24 * 60 * 60 * 1000, prefs.getLong("", 0));
    shadowOf(Looper.getMainLooper()).idle();
    // No dialog newer than the first prompt appeared.
    assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void searchBrowseAndPostNeedALocationAndSearchACategory() {
    // No location is stored here, so each action should stop at the location prompt.
    SearchActivity activity = home(false);
    Site.button(activity, "Search").performClick();
    assertEquals("Please choose your location", message(ShadowAlertDialog.getLatestAlertDialog()));
    // reset clears the latest dialog, so each check sees only its own prompt.
    ShadowAlertDialog.reset();
    Site.button(activity, "Browse").performClick();
    assertEquals("Please choose your location", message(ShadowAlertDialog.getLatestAlertDialog()));
    ShadowAlertDialog.reset();
    Site.barItem(activity, 0).performClick();
    assertEquals("Please choose your location", message(ShadowAlertDialog.getLatestAlertDialog()));

    // With a location stored, Browse gets past the location check but stops at the category one,
    // and no screen starts.
    prefs.edit().putString("LOCATION_URL", "http://boston.craigslist.org").commit();
    Site.button(activity, "Browse").performClick();
    assertEquals("Please choose your category", message(ShadowAlertDialog.getLatestAlertDialog()));
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
  }
}
