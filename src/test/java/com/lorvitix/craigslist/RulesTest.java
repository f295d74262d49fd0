/*
 * Exercises app-level rules under Robolectric using the application context. It covers the
 * recent-metro list kept by RecentMetros, how Version compares and prints, the markup
 * HtmlSimplifier keeps, and how RegexScanner cuts text. It also checks that FavoriteTable,
 * CategoryTable and MetroTable store rows under the expected columns. Each test builds its own
 * input, and the tables are read back through the same helper objects that wrote them.
 */
package com.lorvitix.craigslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvitix.craigslist.database.CategoryTable;
import com.lorvitix.craigslist.database.FavoriteTable;
import com.lorvitix.craigslist.database.ItemTable;
import com.lorvitix.craigslist.database.MetroTable;
import com.lorvitix.craigslist.state.Item;
import com.lorvitix.craigslist.state.Listing;
import com.lorvitix.craigslist.state.Metro;
import com.lorvitix.craigslist.state.RecentMetros;
import com.lorvitix.craigslist.text.HtmlSimplifier;
import com.lorvitix.craigslist.text.RegexScanner;
import com.lorvitix.craigslist.text.Version;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the jobs rest on: stored tables, recent locations, versions and text helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  /**
   * Preferences and databases opened with this context live in Robolectric's sandboxed
   * application.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Derives every field from the name, so an assertion can predict each column from the name
   * alone: "c" gives state "State c".
   */
  private static Metro metro(String name) {
    Metro m = new Metro();
    m.name = name;
    m.url = "http://" + name + ".example";
    m.state = "State " + name;
    m.region = "US";
    return m;
  }

  /**
   * Casts each element to Metro, so a list holding anything else throws ClassCastException.
   */
  private static ArrayList<String> names(ArrayList list) {
    ArrayList<String> names = new ArrayList<String>();
    for (Object o : list)
      names.add(((Metro) o).name);
    return names;
  }

  @Test
  public void recentLocationsKeepTheLastFourNewestFirstAndMoveARepeatToTheFront() {
    // Five adds against a limit of four push the oldest, "a", out.
    for (String name : new String[] {"a", "b", "c", "d", "e"})
      RecentMetros.addRecent(context, metro(name));
    assertEquals(Arrays.asList("e", "d", "c", "b"), names(RecentMetros.loadRecent(context)));

    // A fresh Metro object with the same fields moves the stored "c" to the front instead of
    // adding a second copy. So the match is not by object identity, and the list stays at four.
    RecentMetros.addRecent(context, metro("c"));
    assertEquals(Arrays.asList("c", "e", "d", "b"), names(RecentMetros.loadRecent(context)));
  }

  @Test
  public void versionsCompareByPartAndPrintWithoutAZeroPatch() {
    // Parts compare as numbers: 10 beats 9, though "1.10" sorts before "1.9" as a string.
    assertTrue(Version.parse("1.10").isNewerThan(Version.parse("1.9.9")));
    assertTrue(Version.parse("2").isNewerThan(Version.parse("1.99.99")));
    // A missing part counts as zero, so 1.2.0 and 1.2 are equal and neither is newer.
    assertFalse(Version.parse("1.2.0").isNewerThan(Version.parse("1.2")));
    assertFalse(Version.parse("1.2.3").isNewerThan(Version.parse("1.2.4")));
    // A null string parses to a version below even 0.0.1.
    assertTrue(Version.parse("0.0.1").isNewerThan(Version.parse(null)));
    assertEquals("1.2", Version.parse("1.2.0").toString());
    assertEquals("1.2.3", Version.parse("1.2.3").toString());
    // Parsing stops at the non-numeric part: x reads as 0 and the 7 after it is dropped, printing
    // "3.0".
    assertEquals("3.0", Version.parse("3.x.7").toString());
  }

  @Test
  public void simplifierKeepsLinksImagesAndBoldAndTurnsBlocksIntoBreaks() {
    String html = "<div class=\"x\">Bike <b>red</b></div><p class=\"c\">one</p><br><br><br><br>"
        + "<a href=\"u\">link</a><img src=\"i.png\"><span>two</span>";
    // Class attributes and spans vanish, and div and span edges become single spaces. The p opens
    // with a break, and the four br tags plus the closing p end up as exactly two breaks; a, img
    // and b pass through unchanged.
    assertEquals(" Bike <b>red</b> <br />one<br /><br /><a href=\"u\">link</a><img src=\"i.png\"> two ",
        HtmlSimplifier.simplify(html));
  }

  @Test
  public void scannerCutsFromTheStartMarkerToTheEndMarker() {
    // The result keeps the start marker but stops before the end marker.
    assertEquals("<b>x</b", RegexScanner.substringBetween("a<b>x</b>c", "<b>", ">c"));
    // When the start marker is missing, the cut begins at the start of the text.
    assertEquals("abc", RegexScanner.substringBetween("abcdef", "zz", "d"));
    // Returns group 1 of the first match, not the whole match.
    assertEquals("2", RegexScanner.extractGroup("v 2.0", "v (\\d)"));
    // The two markers bound the search region, so the third item, which lies past the end marker,
    // is never found.
    RegexScanner scanner = new RegexScanner("x <li>1</li><li>2</li> <li>3</li>", "<li>(\\d)</li>",
        "<li>", " <li>3");
    assertTrue(scanner.find());
    assertEquals("1", scanner.group(1));
    assertTrue(scanner.find());
    assertEquals("2", scanner.group(1));
    assertFalse(scanner.find());
  }

  @Test
  public void favoritesAreFoundAndDeletedByAddress() {
    Item item = new Item();
    item.title = "Owner's bike";
    item.url = "http://sfbay.example/bik/1.html";
    item.imageUrls = new ArrayList(Arrays.asList("http://images.example/1.png"));
    item.description = "It's red";
    item.time = "2026-12-01";
    Item other = new Item();
    other.url = "http://sfbay.example/bik/2.html";

    // FavoriteTable is used through its ItemTable type. A plain ItemTable on the same context does
    // not see the favourite, so the two keep separate rows.
    ItemTable table = new FavoriteTable(context);
    table.insert(item);
    table.insert(other);
    assertTrue(table.contains(item));
    assertFalse(new ItemTable(context).contains(item));

    // Newest first.
    Item read = table.getItems().get(1);
    assertEquals("Owner's bike", read.title);
    assertEquals(item.imageUrls, read.imageUrls);
    assertEquals("It's red", read.description);
    assertEquals("2026-12-01", read.time);
    // The second item never set imageUrls, yet it reads back as an empty list rather than null.
    assertEquals(0, table.getItems().get(0).imageUrls.size());

    // Deleting one item leaves the other, showing that the delete matches only the item's own row.
    table.delete(item);
    assertFalse(table.contains(item));
    assertTrue(table.contains(other));
  }

  @Test
  public void categoriesAndMetrosAreStoredUnderTheirColumnsAndCleared() {
    Listing listing = new Listing();
    listing.label = "bikes";
    listing.section = "For Sale";
    listing.link = "bia/";
    CategoryTable categories = new CategoryTable(context);
    // The listing's label is stored as name and its link as url.
    categories.insertCategories(new ArrayList<Listing>(Arrays.asList(listing)));
    SQLiteDatabase db = categories.getReadableDatabase();
    // Raw SQL checks the column mapping directly instead of going through the table's own readers.
    Cursor c = db.rawQuery("SELECT name, section, url FROM category_table", null);
    assertTrue(c.moveToFirst());
    assertEquals(Arrays.asList("bikes", "For Sale", "bia/"),
        Arrays.asList(c.getString(0), c.getString(1), c.getString(2)));
    c.close();

    MetroTable metros = new MetroTable(context);
    // The apostrophe reaches every field through metro(), including the url.
    metros.insertMetroAreas(new ArrayList<Metro>(Arrays.asList(metro("o'hare"))));
    db = metros.getReadableDatabase();
    c = db.rawQuery("SELECT name, state, region, url FROM metro_table", null);
    assertTrue(c.moveToFirst());
    assertEquals(Arrays.asList("o'hare", "State o'hare", "US", "http://o'hare.example"),
        Arrays.asList(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
    c.close();
    // The rows go, but the table stays in place and can still be queried.
    metros.clearTable();
    c = metros.getReadableDatabase().rawQuery("SELECT * FROM metro_table", null);
    assertEquals(0, c.getCount());
    c.close();
  }
}
