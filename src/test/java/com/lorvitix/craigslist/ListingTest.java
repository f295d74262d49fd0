/*
 * Covers searching and browsing listings, the item screen with its paging, web view, sharing,
 * reply paths and favourite toggle, the favourites list, and failed or abandoned page loads. Each
 * test seeds a location and category through home, clicks a home button, builds the started
 * activity with open, and then uses loaded to wait until the rows and each row's posting details
 * have arrived. rows skips the last adapter entry, which is the action row rather than an Item.
 * Shares and email replies are checked by unwrapping the chooser intent in chosen.
 */
package com.lorvitix.craigslist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvitix.craigslist.activity.ItemActivity;
import com.lorvitix.craigslist.activity.ItemListActivity;
import com.lorvitix.craigslist.activity.SearchActivity;
import com.lorvitix.craigslist.activity.VerificationActivity;
import com.lorvitix.craigslist.database.FavoriteTable;
import com.lorvitix.craigslist.state.Item;

import greendroid.widget.AsyncImageView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Search and browse (J6), the item view with its reply paths (J7) and favourites (J8), from the
 * home screen against the site stand-in, and the failed page loads they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ListingTest {
  /**
   * Base address that location preferences and expected posting URLs are built from.
   */
  private static final String SITE = "http://sfbay.craigslist.org";
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void startSite() {
    Site.start();
  }

  /** The home screen with a saved location and category; the version check counts as done. */
  private SearchActivity home(String locationUrl, String categoryUrl) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("LOCATION_NAME", "SF bay area").putString("LOCATION_URL", locationUrl)
        .putString("CATEGORY_NAME", "furniture").putString("CATEGORY_URL", categoryUrl)
        .putLong("", System.currentTimeMillis()).commit();
    return Robolectric.buildActivity(SearchActivity.class).setup().get();
  }

  private static <T extends Activity> T open(Activity from, Class<T> type) {
    // The screens here are started plainly rather than for a result, so the plain started-activity
    // record is read.
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  private static List<Item> rows(ItemListActivity list) {
    List<Item> rows = new ArrayList<Item>();
    ListView view = list.getListView();
    // The loop stops one short because the last adapter entry is the trailing action row, not an
    // Item; an empty adapter gives a bound of -1 and an empty list.
    for (int i = 0; i < view.getAdapter().getCount() - 1; i++)
      rows.add((Item) view.getAdapter().getItem(i));
    return rows;
  }

  private static View row(ItemListActivity list, int position) {
    return list.getListView().getAdapter().getView(position, null, list.getListView());
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  private static void tap(ItemListActivity list, int position) {
    // The position also serves as the item id.
    list.getListView().performItemClick(row(list, position), position, position);
  }

  /** Waits for the rows, then for every row's posting page to be read in the background. */
  private static List<Item> loaded(ItemListActivity list, int count) {
    // Row count comes first, then descriptions, which fill in row by row after the list shows; a
    // null description marks a row whose posting has not been read yet.
    Site.waitFor(count + " rows", () -> rows(list).size() >= count);
    Site.waitFor("posting details", () -> rows(list).stream().allMatch(r -> r.description != null));
    return rows(list);
  }

  private static Intent chosen(Activity activity) {
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The actual send intent travels inside the chooser as EXTRA_INTENT.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send;
  }

  private static String page(ItemActivity item) {
    // The item screen renders its own HTML through loadDataWithBaseURL, and the last such call
    // holds the page shown.
    return shadowOf((WebView) item.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
  }

  /** Browses the furniture-by-owner listing and opens its first row. */
  private ItemActivity firstFurniture() {
    SearchActivity home = home(SITE, "fuo/");
    Site.button(home, "Browse").performClick();
    ItemListActivity list = open(home, ItemListActivity.class);
    // All nine rows must be in, so the item screen's counter reads out of 9.
    loaded(list, 9);
    tap(list, 0);
    return open(list, ItemActivity.class);
  }

  @Test
  public void searchShowsMatchingRowsFromTheSavedSettingsAndBrowseLoadsMorePages() {
    // Seeded settings: prices from 100 to 300, has-image on, lowest price first.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("SEARCH_PRICE_MIN", "100").putString("SEARCH_PRICE_MAX", "300")
        .putInt("SEARCH_HAS_IMAGE", 1).putString("SEARCH_SORT_ORDER", "Low Price").commit();
    SearchActivity home = home(SITE, "sss/");
    ((EditText) home.findViewById(R.id.say_text)).setText("vintage");
    Site.button(home, "Search").performClick();
    ItemListActivity search = open(home, ItemListActivity.class);
    List<Item> rows = loaded(search, 1);
    assertTrue(rows.size() > 3);
    int last = 0;
    for (Item row : rows) {
      // Prices look like $180, so dropping the first character leaves the number.
      int price = Integer.parseInt(row.price.substring(1));
      // Each row must start with the query word and lie within 100 to 300, and it must not be
      // cheaper than the previous row, which checks the Low Price order. last starts at 0, so for
      // the first row Math.max falls back to the 100 floor.
      assertTrue(row.title, row.title.startsWith("vintage ") && price >= Math.max(100, last) && price <= 300);
      assertFalse(row.imageUrls.isEmpty());
      last = price;
    }
    assertEquals(rows.get(0).title, text(row(search, 0), R.id.title_row));
    // The row view shows the title and a body taken from the description.
    assertTrue(text(row(search, 0), R.id.body_row).startsWith("Vintage "));

    Site.button(home, "Browse").performClick();
    ItemListActivity browse = open(home, ItemListActivity.class);
    // One browse page gives exactly 100 rows, followed by the Load More row at index 100.
    rows = loaded(browse, 100);
    assertEquals(100, rows.size());
    assertEquals("oak dining table with four chairs", rows.get(0).title);
    assertEquals("Load More Items ...", text(row(browse, 100), R.id.itemlist_load_more));
    tap(browse, 100);
    List<Item> more = loaded(browse, 200);
    // Loading more appends to the list: the first 100 rows keep their order, and 200 distinct URLs
    // show that no page repeats.
    assertEquals(rows, more.subList(0, 100));
    HashSet<String> urls = new HashSet<String>();
    for (Item row : more)
      urls.add(row.url);
    assertEquals(200, urls.size());
  }

  @Test
  public void itemViewShowsThePostingStepsSharesAndKeepsAFavorite() {
    ItemActivity item = firstFurniture();
    // The title shows the position and the total of the list the item came from.
    assertEquals("1 of 9", item.getTitle().toString());
    String html = page(item);
    // The HTML carries the title, price, body, both images and the posting time as a date followed
    // by a 12-hour clock with AM or PM.
    assertTrue(html, html.contains("oak dining table with four chairs") && html.contains("$180")
        && html.contains("Solid oak table") && html.contains("/10001-1.png\"") && html.contains("/10001-2.png\"")
        && html.matches("(?s).*<p class=\"time\"> 20\\d\\d-\\d\\d-\\d\\d, \\d\\d:\\d\\d[AP]M .*"));

    Site.button(item, "Next").performClick();
    assertEquals("2 of 9", item.getTitle().toString());
    assertTrue(page(item).contains("blue velvet sofa"));
    Site.button(item, "Prev").performClick();
    assertEquals("1 of 9", item.getTitle().toString());

    // Web switches between the posting's live page and the rendered HTML, announcing each with a
    // toast.
    Site.button(item, "Web").performClick();
    WebView web = (WebView) item.findViewById(R.id.webview);
    assertEquals(SITE + "/fuo/10001.html", shadowOf(web).getLastLoadedUrl());
    assertEquals("Showing in original web format", ShadowToast.getTextOfLatestToast());
    Site.button(item, "Web").performClick();
    assertEquals("Showing in optimized format", ShadowToast.getTextOfLatestToast());

    Site.barItem(item, 0).performClick();
    // Bar item 0 shares through a chooser; the subject ends with the title, and the text carries
    // the link.
    Intent share = chosen(item);
    assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" - oak dining table with four chairs"));
    assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(SITE + "/fuo/10001.html"));

    // contains finds the stored entry from an Item that holds only the URL.
    Item saved = new Item();
    saved.url = SITE + "/fuo/10001.html";
    FavoriteTable favorites = new FavoriteTable(context);
    // The star toggles: the first click stores the item with its description, the second removes
    // it.
    item.findViewById(R.id.itemFavorite).performClick();
    assertTrue(favorites.contains(saved));
    assertEquals("Item added to favorites", ShadowToast.getTextOfLatestToast());
    assertTrue(favorites.getItems().get(0).description.contains("Solid oak table"));
    item.findViewById(R.id.itemFavorite).performClick();
    assertFalse(favorites.contains(saved));
  }

  @Test
  public void replyCallsEmailsAnAddressOrRevealsItThroughWordVerification() throws Exception {
    ItemActivity item = firstFurniture();
    Site.button(item, "Reply").performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Reply item 0 calls the number taken from this posting.
    shadowOf(dialog).clickOnItem(0);
    Intent call = shadowOf(item).getNextStartedActivity();
    assertEquals(Intent.ACTION_CALL, call.getAction());
    assertEquals("tel:415-555-0134", call.getDataString());

    Site.button(item, "Reply").performClick();
    // For this posting, item 1 needs the reply page and a word verification before the address is
    // known.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    Site.waitFor("the reply page", () -> shadowOf(item).peekNextStartedActivity() != null);
    VerificationActivity verify = open(item, VerificationActivity.class);
    AsyncImageView image = (AsyncImageView) verify.findViewById(R.id.verify_verification_image);
    Site.waitFor("the verification image", () -> image.getDrawable() != null);
    Field url = AsyncImageView.class.getDeclaredField("url");
    url.setAccessible(true);
    // The image view keeps its address in its private url field; the greedy pattern strips
    // everything up to the last c=, leaving the challenge that the answer below is built from.
    String challenge = ((String) url.get(image)).replaceAll(".*c=", "");
    ((EditText) verify.findViewById(R.id.verify_verificationcode_input))
        .setText(site.SiteServer.captchaWords(challenge));
    // Verify submits the typed words, and the screen finishes with a result that is then passed to
    // the item screen.
    Site.button(verify, "Verify").performClick();
    Site.waitFor("the code", verify::isFinishing);
    shadowOf(item).receiveResult(verify.getIntent(), shadowOf(verify).getResultCode(),
        shadowOf(verify).getResultIntent());
    // The address comes from a later page read and then opens the email chooser.
    Site.waitFor("the address", () -> shadowOf(item).peekNextStartedActivity() != null);
    assertArrayEquals(new String[] {"seller10001@example.com"},
        chosen(item).getStringArrayExtra(Intent.EXTRA_EMAIL));

    // On the second posting, Call starts nothing, while the email choice opens a chooser at once
    // with the address and the title in the subject.
    Site.button(item, "Next").performClick();
    Site.button(item, "Reply").performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    assertNull(shadowOf(item).getNextStartedActivity());
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    Intent email = chosen(item);
    assertArrayEquals(new String[] {"seller10002@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("blue velvet sofa"));
  }

  @Test
  public void favoritesListTheTableOpenAnItemAndClearAllAfterAConfirm() {
    FavoriteTable favorites = new FavoriteTable(context);
    // Stored as 10002 then 10001, but the list shows 10001 first.
    for (String id : new String[] {"10002", "10001"}) {
      Item saved = new Item();
      saved.title = "saved " + id;
      saved.url = SITE + "/fuo/" + id + ".html";
      saved.description = "Body of " + id;
      // The id's last character becomes the day digit, so each stored time differs.
      saved.time = " 2026-12-0" + id.charAt(4) + ", 10:15AM PST";
      saved.imageUrls = new ArrayList(Arrays.asList("http://localhost/" + id + ".png"));
      favorites.insert(saved);
    }
    SearchActivity home = home(SITE, "fuo/");
    // The menu item and bar item 1 both open the favourites list.
    shadowOf(home).clickMenuItem(R.id.menu_item_favorits);
    assertEquals("favorite", shadowOf(home).getNextStartedActivity().getStringExtra("type"));
    Site.barItem(home, 1).performClick();
    ItemListActivity list = open(home, ItemListActivity.class);
    assertEquals(Arrays.asList("saved 10001", "saved 10002"),
        Arrays.asList(rows(list).get(0).title, rows(list).get(1).title));
    // In favourites the trailing action row reads Clear All Favorites.
    assertEquals("Clear All Favorites", text(row(list, 2), R.id.itemlist_load_more));

    tap(list, 1);
    ItemActivity item = open(list, ItemActivity.class);
    // Index 1 of a two-item list gives 2 of 2.
    assertEquals("2 of 2", item.getTitle().toString());
    String html = page(item);
    // The page is built from stored fields only, with each stored image as an img tag.
    assertTrue(html, html.contains("Body of 10002") && html.contains("2026-12-02, 10:15AM PST")
        && html.contains("<img src=\"http://localhost/10002.png\">"));
    Site.button(item, "Web").performClick();
    assertEquals(SITE + "/fuo/10002.html", shadowOf((WebView) item.findViewById(R.id.webview)).getLastLoadedUrl());

    // The clear-all row asks first; Yes empties both the table and the list.
    tap(list, 2);
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Are you sure you want remove all favorite items?", shadowOf(confirm).getMessage().toString());
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(favorites.getItems().isEmpty());
    assertEquals(0, list.getListView().getAdapter().getCount());
  }

  @Test
  public void failedPageLoadsLeaveAnEmptyList() {
    // A host under .invalid cannot resolve, so the load fails with a Network Error toast.
    SearchActivity home = home("http://nowhere.invalid", "fuo/");
    Site.button(home, "Browse").performClick();
    ItemListActivity list = open(home, ItemListActivity.class);
    Site.waitFor("the error", () -> "Network Error".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(0, list.getListView().getAdapter().getCount());
    // The progress dialog is closed after the failure.
    assertFalse(ShadowDialog.getLatestDialog().isShowing());

    home = home(SITE, "nosuch/");
    Site.button(home, "Browse").performClick();
    ItemListActivity missing = open(home, ItemListActivity.class);
    // A path with no listings also leaves an empty list without closing the screen; the dialog may
    // be gone or only hidden.
    Site.waitFor("the empty page", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    assertEquals(0, missing.getListView().getAdapter().getCount());
    assertFalse(missing.isFinishing());
  }

  @Test
  public void leavingTheListStopsItsLoad() {
    SearchActivity home = home(SITE, "fuo/");
    // Loads run one after another: this holds them until the first list is gone, and once a
    // second list has its rows the first load is over.
    CountDownLatch gone = new CountDownLatch(1);
    // The blocking task is queued on the serial executor before any load, so every later load
    // waits behind it.
    AsyncTask.SERIAL_EXECUTOR.execute(() -> {
      try {
        gone.await();
      } catch (InterruptedException e) {
      }
    });
    Site.button(home, "Browse").performClick();
    Intent intent = shadowOf(home).getNextStartedActivity();
    // Built and destroyed at once, while its load is still held behind the latch.
    ItemListActivity left = Robolectric.buildActivity(ItemListActivity.class, intent).setup().destroy().get();
    // Releases the queue now that the first list is gone.
    gone.countDown();
    Site.button(home, "Browse").performClick();
    loaded(open(home, ItemListActivity.class), 9);
    // The destroyed list never received rows from its own load.
    assertEquals(0, left.getListView().getAdapter().getCount());
  }
}
