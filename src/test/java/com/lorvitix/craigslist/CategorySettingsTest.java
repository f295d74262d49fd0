/*
 * Drives the category chooser and the search-settings screen from the home screen under
 * Robolectric, and checks what they write to the default shared preferences and to the category
 * table. Each test seeds preferences through home, then reaches a child screen with open, which
 * clicks a button and builds whichever activity the home screen started for a result. Later,
 * returnTo feeds that screen's result back so the home labels refresh. Views are reached by type
 * or through their adapters, because grid cells and list rows exist only through those adapters.
 */
package com.lorvitix.craigslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvitix.craigslist.activity.CategoryActivity;
import com.lorvitix.craigslist.activity.SearchActivity;
import com.lorvitix.craigslist.activity.SearchSettingActivity;
import com.lorvitix.craigslist.database.CategoryTable;
import com.lorvitix.craigslist.state.Listing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Choosing a category (J4) and the search settings (J5) from the home screen, and the rules they
 * rest on: a short category page keeps the stored table; back asks to save only after a change.
 */
@RunWith(RobolectricTestRunner.class)
public class CategorySettingsTest {
  /**
   * Application context from Robolectric; the preferences and the CategoryTable opened from it
   * share storage with the activities under test, so each side sees the other's writes.
   */
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

  /**
   * Runs before every test, because every test here opens screens that load pages through Site.
   */
  @Before
  public void startSite() {
    Site.start();
  }

  /** The home screen with a location saved; the version check ran lately, so no prompt. */
  private SearchActivity home(String locationUrl) {
    // A current timestamp is stored alongside the location, and commit writes synchronously, so
    // the activity built next reads all of it while it sets up.
    prefs.edit().putString("LOCATION_NAME", "SF bay area").putString("STATE_NAME", "California")
        .putString("LOCATION_URL", locationUrl).putLong("", System.currentTimeMillis()).commit();
    // setup() takes the activity through create, start, post-create, resume and visible, so its
    // views are laid out and clickable once this returns.
    return Robolectric.buildActivity(SearchActivity.class).setup().get();
  }

  /** Clicks the button and opens the screen it starts for a result. */
  private static <T extends Activity> T open(Activity from, View button, Class<T> type) {
    // The click must start the screen with startActivityForResult; getNextStartedActivityForResult
    // consumes that record, so a second open from the same screen sees only the later start.
    button.performClick();
    android.content.Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
    assertEquals(type.getName(), intent.getComponent().getClassName());
    // Reusing the started intent gives the new activity the same extras, and later lets
    // receiveResult match it to the right request.
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Hands the closed screen's result back to the home screen. */
  private static void returnTo(Activity home, Activity closed) {
    // The child must already have called finish; its result code and data are then replayed into
    // the home screen's onActivityResult, matched by the child's original intent.
    assertTrue(closed.isFinishing());
    shadowOf(home).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(),
        shadowOf(closed).getResultIntent());
  }

  /**
   * Depth-first walk that collects every view of the given type, the root included, in child
   * order; it is used to find widgets by type rather than by id.
   */
  private static <T extends View> List<T> views(View root, Class<T> type) {
    List<T> found = new ArrayList<T>();
    if (type.isInstance(root))
      found.add(type.cast(root));
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
        found.addAll(views(((ViewGroup) root).getChildAt(i), type));
    return found;
  }

  /** The texts the list shows, row by row. */
  private static List<String> rows(CategoryActivity activity) {
    // Each row is rebuilt through getView with no recycled view, so every call reads what the
    // adapter would show at that moment.
    ListView list = (ListView) activity.findViewById(android.R.id.list);
    List<String> texts = new ArrayList<String>();
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      texts.add(((TextView) list.getAdapter().getView(i, null, list)
          .findViewById(R.id.row_category_list_first)).getText().toString());
    return texts;
  }

  private static void clickRow(CategoryActivity activity, String text) {
    ListView list = (ListView) activity.findViewById(android.R.id.list);
    // indexOf gives -1 for a text that is not listed, so callers must name a row that exists; the
    // position also serves as the item id.
    int i = rows(activity).indexOf(text);
    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
  }

  /** The quick-action grid that shows now. */
  private static GridView grid() {
    // The latest dialog should be the quick-action one that was just opened, and asserting that it
    // shows catches a click that opened nothing.
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return views(dialog.getWindow().getDecorView(), GridView.class).get(0);
  }

  private static List<String> cells(GridView grid) {
    List<String> texts = new ArrayList<String>();
    for (int i = 0; i < grid.getAdapter().getCount(); i++)
      texts.add(((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString());
    return texts;
  }

  private List<String> sections() {
    // Reads the stored table directly, one entry per stored category with duplicates kept, so the
    // list size counts categories, not sections.
    Cursor c = new CategoryTable(context).getReadableDatabase()
        .rawQuery("SELECT section FROM category_table", null);
    List<String> sections = new ArrayList<String>();
    while (c.moveToNext())
      sections.add(c.getString(0));
    c.close();
    return sections;
  }

  /** Types digits into the field with key presses, as the keyboard sends them. */
  private static void type(EditText field, String digits) {
    // Focus comes first, so the key events that follow reach this field.
    field.requestFocus();
    for (char ch : digits.toCharArray()) {
      // Relies on KEYCODE_0 to KEYCODE_9 being consecutive: '5' gives KEYCODE_0 + 5. Only the
      // digits 0 to 9 map correctly.
      int code = KeyEvent.KEYCODE_0 + ch - '0';
      // A down and an up event per key, so anything watching key events sees each press.
      field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }
  }

  /**
   * Every preference the settings screen writes; after Reset none of them may remain.
   */
  private static final String[] KEYS = {"SEARCH_PRICE_MAX", "SEARCH_PRICE_MIN", "SEARCH_HAS_IMAGE",
      "SEARCH_SCOPE", "SEARCH_SORT_ORDER"};

  private static EditText maxPrice(Activity activity) {
    return (EditText) activity.findViewById(R.id.search_setting_first_field);
  }

  /** Answers the prompt that shows; its listener runs from the main looper. */
  private static void answer(int button) {
    // Idling after the click lets everything the answer triggers, such as saving or finishing,
    // finish before the next assertion.
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void pressBack(Activity activity) {
    // A full down and up pair is sent because activities act on back when the key comes up.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  @Test
  public void categoryIsChosenFromTheLocationsPageBySection() {
    SearchActivity home = home("http://sfbay.craigslist.org/");
    CategoryActivity activity = open(home, Site.button(home, "Category"), CategoryActivity.class);
    // More than one row means categories have arrived, since the list also ends with a More
    // Categories row.
    Site.waitFor("the categories", () -> rows(activity).size() > 1);

    // Stored under the grid's labels; the default section lists its own.
    List<String> sections = sections();
    // More than a hundred stored categories shows the loaded page was large enough to replace the
    // table; the next test covers a page below that size.
    assertTrue(sections.size() > 100);
    // The bar holds home, up, title, then the section item.
    ((ViewGroup) activity.findViewById(R.id.gd_action_bar)).getChildAt(3).performClick();
    GridView grid = grid();
    List<String> labels = cells(grid);
    assertEquals(Arrays.asList("For Sale", "Services", "Housing", "Gigs", "Community", "Resumes",
        "Personals", "Jobs", "All"), labels);
    // Eight distinct stored sections against nine grid labels, so one label groups no stored
    // category of its own.
    assertEquals(8, new TreeSet<String>(sections).size());
    assertTrue(labels.containsAll(sections));
    List<String> rows = rows(activity);
    // Before any tap the list shows For Sale, headed by its ALL row and holding no housing rows.
    assertEquals("ALL For Sale", rows.get(0));
    assertTrue(rows.contains("Bicycles"));
    assertFalse(rows.contains("Rooms / Shared"));

    // A tap on a section filters the list.
    int housing = labels.indexOf("Housing");
    // performItemClick runs the grid's item-click listener with the tapped position, the same path
    // a real tap takes.
    grid.performItemClick(grid.getAdapter().getView(housing, null, grid), housing, housing);
    rows = rows(activity);
    assertEquals("ALL Housing", rows.get(0));
    assertTrue(rows.contains("Rooms / Shared"));
    assertFalse(rows.contains("Bicycles"));
    // Once filtered, the list still ends with the More Categories row, and the title gains the
    // section name.
    assertEquals("More Categories ...", rows.get(rows.size() - 1));
    assertEquals("Choose Categories - Housing", activity.getTitle().toString());

    // The last row shows the grid too.
    clickRow(activity, "More Categories ...");
    assertEquals(labels, cells(grid()));
    ShadowDialog.getLatestDialog().dismiss();

    // Refresh loads the page again.
    new CategoryTable(context).clearTable();
    shadowOf(activity).clickMenuItem(R.id.menu_refresh);
    Site.waitFor("the reload", () -> sections().size() > 100);
    assertTrue(rows(activity).contains("Rooms / Shared"));

    // Tapping a category saves its name, its relative link and the section then shown, and
    // finishes the screen.
    clickRow(activity, "Rooms / Shared");
    assertEquals("Rooms / Shared", prefs.getString("CATEGORY_NAME", null));
    assertEquals("roo/", prefs.getString("CATEGORY_URL", null));
    assertEquals("Housing", prefs.getString("SECTION_NAME", null));
    returnTo(home, activity);
    // Home reads the saved names back into its labels when the result arrives.
    assertEquals("Rooms / Shared", ((TextView) home.findViewById(R.id.label_category)).getText());
    assertEquals("Housing", ((TextView) home.findViewById(R.id.label_section)).getText());
  }

  @Test
  public void aPageWithAHundredCategoriesOrFewerKeepsTheStoredTable() {
    // One stored category that must survive, because the page loaded below yields no more than a
    // hundred categories and so does not replace the table.
    Listing bikes = new Listing();
    bikes.label = "Bicycles";
    bikes.section = "For Sale";
    bikes.link = "bik/";
    new CategoryTable(context).insertCategories(new ArrayList<Listing>(Arrays.asList(bikes)));
    SearchActivity home = home("http://sfbay.craigslist.org/no/such/page/");
    CategoryActivity activity = open(home, Site.button(home, "Category"), CategoryActivity.class);
    // The progress dialog shown during the load is captured here; its closing marks the end of the
    // load, because the row count does not change.
    Dialog progress = ShadowDialog.getLatestDialog();
    Site.waitFor("the page", () -> !progress.isShowing());
    // The rows still come from the stored table: the single stored category plus the trailing More
    // Categories row.
    assertEquals(Arrays.asList("Bicycles", "More Categories ..."), rows(activity));
    assertEquals(Arrays.asList("For Sale"), sections());
  }

  @Test
  public void searchSettingsAreSavedResetAndSavedOnBack() {
    SearchActivity home = home("http://sfbay.craigslist.org/");
    SearchSettingActivity activity = open(home, home.findViewById(R.id.settings),
        SearchSettingActivity.class);
    // The settings rows are built after the screen starts, so the test waits until the max price
    // field exists.
    Site.waitFor("the rows", () -> maxPrice(activity) != null);
    type(maxPrice(activity), "500");
    type((EditText) activity.findViewById(R.id.search_setting_second_field), "20");
    // Turns has-image on.
    activity.findViewById(R.id.search_setting_has_image).performClick();
    ((Spinner) activity.findViewById(R.id.search_setting_scope)).setSelection(1);
    ((Spinner) activity.findViewById(R.id.search_setting_sort_order)).setSelection(2);
    // Idles the main looper so pending spinner selection callbacks run before Save reads the
    // values.
    shadowOf(Looper.getMainLooper()).idle();
    Site.button(activity, "Save").performClick();
    // Prices are stored as the typed strings and has-image as the int 1. Scope and sort order are
    // stored as spinner texts: index 1 of scope is Title Only, and index 2 of sort order is Low
    // Price.
    assertEquals("500", prefs.getString("SEARCH_PRICE_MAX", null));
    assertEquals("20", prefs.getString("SEARCH_PRICE_MIN", null));
    assertEquals(1, prefs.getInt("SEARCH_HAS_IMAGE", 0));
    assertEquals("Title Only", prefs.getString("SEARCH_SCOPE", null));
    assertEquals("Low Price", prefs.getString("SEARCH_SORT_ORDER", null));
    returnTo(home, activity);
    Button settings = (Button) home.findViewById(R.id.settings);
    // The asterisk marks that the stored settings differ from the plain state.
    assertEquals("Search Settings*", settings.getText().toString());

    // Opened again it shows them; Reset removes them; back after a change asks, and Yes saves.
    SearchSettingActivity again = open(home, settings, SearchSettingActivity.class);
    Site.waitFor("the rows", () -> maxPrice(again) != null);
    assertEquals("500", maxPrice(again).getText().toString());
    assertTrue(((CheckBox) again.findViewById(R.id.search_setting_has_image)).isChecked());
    assertEquals("Low Price",
        ((Spinner) again.findViewById(R.id.search_setting_sort_order)).getSelectedItem());
    // Reset removes the keys rather than writing default values.
    Site.button(again, "Reset").performClick();
    for (String key : KEYS)
      assertFalse(key, prefs.contains(key));
    // The fields empty only after the rows refill, so the test waits for that.
    Site.waitFor("the cleared rows", () -> maxPrice(again).getText().length() == 0);
    type(maxPrice(again), "300");
    // The on-screen keyboard commits text with no key events.
    ((EditText) again.findViewById(R.id.search_setting_second_field)).setText("15");
    // A change made with setText alone still counts as a change, so back prompts.
    pressBack(again);
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Do you want to save the new search settings?",
        shadowOf(prompt).getMessage().toString());
    // The prompt holds off the finish until it is answered.
    assertFalse(again.isFinishing());
    // Yes saves the screen's current values: the two new prices, and has-image off because Reset
    // cleared it.
    answer(AlertDialog.BUTTON_POSITIVE);
    assertEquals("300", prefs.getString("SEARCH_PRICE_MAX", null));
    assertEquals("15", prefs.getString("SEARCH_PRICE_MIN", null));
    assertEquals(0, prefs.getInt("SEARCH_HAS_IMAGE", 0));
    returnTo(home, again);
    assertEquals("Search Settings*", settings.getText().toString());
  }

  @Test
  public void backAsksToSaveOnlyAfterAChangeAndNoKeepsTheStoredSettings() {
    // Seeding scope and sort order checks that stored values loaded into the spinners do not count
    // as a change.
    prefs.edit().putString("SEARCH_SCOPE", "Title Only").putString("SEARCH_SORT_ORDER", "Recent")
        .commit();
    SearchActivity home = home("http://sfbay.craigslist.org/");
    View settings = home.findViewById(R.id.settings);
    SearchSettingActivity unchanged = open(home, settings, SearchSettingActivity.class);
    Site.waitFor("the rows", () -> maxPrice(unchanged) != null);
    pressBack(unchanged);
    // No prompt appears because nothing changed, so back finishes the screen at once.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(unchanged.isFinishing());

    SearchSettingActivity changed = open(home, settings, SearchSettingActivity.class);
    Site.waitFor("the rows", () -> maxPrice(changed) != null);
    changed.findViewById(R.id.search_setting_has_image).performClick();
    pressBack(changed);
    // No finishes the screen without writing anything, so has-image, never stored before, stays
    // absent.
    answer(AlertDialog.BUTTON_NEGATIVE);
    assertTrue(changed.isFinishing());
    assertFalse(prefs.contains("SEARCH_HAS_IMAGE"));
  }
}
