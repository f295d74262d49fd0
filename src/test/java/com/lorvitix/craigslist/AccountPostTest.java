/*
 * These tests drive real activities through login, posting an ad with pictures, the account
 * browser and word verification. setUp starts Site and resets the AppSession update time and
 * cookies, so no session carries over between tests. Default preferences are seeded with save()
 * and asserted through prefs. Helpers open activities and idle the main looper, take started
 * intents, type text and press dialog buttons. compose() walks the three selection screens,
 * filling chain and starts; the posting test later feeds results back through them in reverse.
 */
package com.lorvitix.craigslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvitix.craigslist.activity.BrowserActivity;
import com.lorvitix.craigslist.activity.LoginActivity;
import com.lorvitix.craigslist.activity.PostComposeActivity;
import com.lorvitix.craigslist.activity.PostSelectionActivity;
import com.lorvitix.craigslist.activity.SearchActivity;
import com.lorvitix.craigslist.activity.VerificationActivity;
import com.lorvitix.craigslist.net.PageFetcher;
import com.lorvitix.craigslist.state.AppSession;
import com.lorvitix.craigslist.state.FormOption;
import com.lorvitix.craigslist.text.RegexScanner;

import greendroid.widget.AsyncImageView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.http.cookie.Cookie;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Login, posting an ad, the account page and word verification, run against the site stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AccountPostTest {
  /**
   * This is the store the activities read through getDefaultSharedPreferences. What save() writes
   * here is what they see, and the assertions read what they wrote.
   */
  private final SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

  @Before
  public void setUp() {
    Site.start();
    AppSession.setLastUpdate(0);
    AppSession.resetCookies();
  }

  /**
   * Takes alternating keys and values, for example save("A", "1", "B", "2") stores two strings
   * with one commit. An odd count throws ArrayIndexOutOfBoundsException on pairs[i + 1].
   */
  private void save(String... pairs) {
    SharedPreferences.Editor editor = prefs.edit();
    for (int i = 0; i < pairs.length; i += 2)
      editor.putString(pairs[i], pairs[i + 1]);
    editor.commit();
  }

  private static <T extends Activity> T open(Class<T> type, Intent intent) {
    // setup() runs create, start and resume. Idling the main looper then runs what the activity
    // posted during them.
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** Waits for the screen to start another (for a result or not) and takes it. */
  private static Intent started(Activity a) {
    // peekNextStartedActivity only looks, so the wait can poll without consuming. Once it is
    // taken, clearing drops any other queued intents so the next call sees only new screens.
    Site.waitFor("a screen from " + a, () -> shadowOf(a).peekNextStartedActivity() != null);
    Intent next = shadowOf(a).getNextStartedActivity();
    shadowOf(a).clearNextStartedActivities();
    return next;
  }

  private static void type(Activity a, int id, String text) {
    ((EditText) a.findViewById(id)).setText(text);
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /** Presses a button of the latest dialog. */
  private static void press(int which) {
    // Idling after the click lets the button handler's posted work run before the test goes on.
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String message() {
    // String.valueOf turns a null message into "null" instead of throwing. This lets waitFor
    // conditions such as message().startsWith keep polling while no alert is shown yet.
    return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }

  private static String imageUrl(Activity a) {
    AsyncImageView image = (AsyncImageView) a.findViewById(R.id.verify_verification_image);
    Site.waitFor("the verification image", () -> image.getDrawable() != null);
    // The AsyncImageView's URL is read from its private url field by reflection, after a drawable
    // has appeared.
    return ReflectionHelpers.getField(image, "url");
  }

  /** Types the words of the shown image into the verification screen and returns its result. */
  private static Intent verify(Intent intent) {
    VerificationActivity v = open(VerificationActivity.class, intent);
    String url = imageUrl(v);
    // The challenge key is the text after "c=" in the image URL, and SiteServer.captchaWords maps
    // it to the words to type.
    type(v, R.id.verify_verificationcode_input,
        site.SiteServer.captchaWords(url.substring(url.indexOf("c=") + 2)));
    Site.button(v, "Verify").performClick();
    Site.waitFor("the code", v::isFinishing);
    // Result code 1 is what the calling screens expect. The same code is passed to receiveResult
    // by the callers of verify.
    assertEquals(1, shadowOf(v).getResultCode());
    return shadowOf(v).getResultIntent();
  }

  /**
   * Returns the value of the first cookie named session in the shared store, or null when there is
   * none.
   */
  private static String sessionCookie() {
    for (Cookie c : AppSession.getCookieStore().getCookies())
      if (c.getName().equals("session"))
        return c.getValue();
    return null;
  }

  @Test
  public void loginFillsInSavedCredentialsAndLogsInInTwoSteps() {
    save("LOGIN_NAME", "seller@example.com", "LOGIN_PASS", "opensesame");
    LoginActivity login = open(LoginActivity.class, null);
    assertEquals("seller@example.com", text(login, R.id.loginName));
    assertEquals("opensesame", text(login, R.id.loginPassword));

    Site.button(login, "Login").performClick();
    Site.waitFor("the login", login::isFinishing);
    assertEquals(1, shadowOf(login).getResultCode());
    assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("loginStatue", false));
    assertEquals("Successfully login", ShadowToast.getTextOfLatestToast());
    assertTrue(AppSession.isSessionFresh());
    assertTrue(sessionCookie() != null);
  }

  @Test
  public void loginGoesThroughWordVerificationWhenTheSiteAsks() {
    LoginActivity login = open(LoginActivity.class, null);
    type(login, R.id.loginName, "checked@example.com");
    type(login, R.id.loginPassword, "opensesame");
    ((EditText) login.findViewById(R.id.loginPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);

    Intent verification = started(login);
    assertEquals(VerificationActivity.class.getName(), verification.getComponent().getClassName());
    // Feeding the verification result back is what lets the login go on and finish. The typed name
    // is then saved.
    shadowOf(login).receiveResult(verification, 1, verify(verification));
    Site.waitFor("the login", login::isFinishing);
    assertEquals(1, shadowOf(login).getResultCode());
    assertEquals("checked@example.com", prefs.getString("LOGIN_NAME", null));
  }

  @Test
  public void loginRefusesMissingFieldsAndReportsResetAndWrongPassword() {
    LoginActivity login = open(LoginActivity.class, null);
    Site.button(login, "Login").performClick();
    // Missing fields are reported locally. At this point no password is stored.
    assertEquals("Please Enter username", text(login, R.id.loginStatus));
    type(login, R.id.loginName, "expired@example.com");
    Site.button(login, "Login").performClick();
    assertEquals("Please Enter password", text(login, R.id.loginStatus));
    assertNull(prefs.getString("LOGIN_PASS", null));

    type(login, R.id.loginPassword, "opensesame");
    Site.button(login, "Login").performClick();
    // "Login ...." is the status while waiting, so the wait ends when the site's answer replaces
    // it.
    Site.waitFor("the reply", () -> !text(login, R.id.loginStatus).equals("Login ...."));
    assertEquals("The server requests yout to reset your account password.",
        text(login, R.id.loginStatus));

    type(login, R.id.loginName, "seller@example.com");
    type(login, R.id.loginPassword, "wrong");
    Site.button(login, "Login").performClick();
    Site.waitFor("the reply", () -> !text(login, R.id.loginStatus).equals("Login ...."));
    assertEquals("Login failed", text(login, R.id.loginStatus));
    // A wrong password keeps the screen open and leaves the session stale.
    assertFalse(login.isFinishing());
    assertFalse(AppSession.isSessionFresh());
  }

  /** From the home screen's Compose item through the type, category and area screens. */
  private PostSelectionActivity postSelection() {
    SearchActivity home = open(SearchActivity.class, null);
    // Bar item 0 of the home screen is the Compose entry. With a location saved it starts
    // PostSelectionActivity.
    Site.barItem(home, 0).performClick();
    Intent next = started(home);
    assertEquals(PostSelectionActivity.class.getName(), next.getComponent().getClassName());
    return open(PostSelectionActivity.class, next);
  }

  private static Intent choose(PostSelectionActivity a, String title) {
    ListView list = a.getListView();
    // Waits for the list to fill, clicks the item whose title matches and returns the intent it
    // starts. No match fails with an AssertionError.
    Site.waitFor("the choices", () -> list.getAdapter().getCount() > 0);
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      if (((FormOption) list.getAdapter().getItem(i)).title.equals(title)) {
        list.performItemClick(null, i, i);
        return started(a);
      }
    throw new AssertionError("no choice " + title);
  }

  /** The type, category and area screens and the screens each one started. */
  private final Activity[] chain = new Activity[3];
  private final Intent[] starts = new Intent[3];

  private PostComposeActivity compose() {
    save("LOCATION_NAME", "toronto", "LOCATION_URL", "http://toronto.craigslist.ca");
    PostSelectionActivity types = postSelection();
    // Without a saved password the type screen starts LoginActivity first. With one, it waits
    // until the action bar has four children.
    if (prefs.getString("LOGIN_PASS", null) == null)
      assertEquals(LoginActivity.class.getName(), started(types).getComponent().getClassName());
    else
      Site.waitFor("the account item", () -> types.getGDActionBar().getChildCount() == 4);
    chain[0] = types;
    starts[0] = choose(types, "For Sale");
    // The type list holds five entries with For Sale first, and choosing it leads to a Category
    // screen.
    assertEquals(5, types.getListView().getCount());
    assertEquals("For Sale", ((FormOption) types.getListView().getItemAtPosition(0)).title);
    assertEquals("Category", starts[0].getStringExtra("type"));
    chain[1] = open(PostSelectionActivity.class, starts[0]);
    starts[1] = choose((PostSelectionActivity) chain[1], "tools");
    assertEquals("Area", starts[1].getStringExtra("type"));
    chain[2] = open(PostSelectionActivity.class, starts[1]);
    starts[2] = choose((PostSelectionActivity) chain[2], "mississauga");
    assertEquals(PostComposeActivity.class.getName(), starts[2].getComponent().getClassName());
    return open(PostComposeActivity.class, starts[2]);
  }

  private static File png(String path) throws Exception {
    File file = new File(path);
    file.getParentFile().mkdirs();
    // An 80 by 60 RGB image that starts all black. Parent directories are created first so the
    // write cannot fail on a missing folder.
    ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", file);
    return file;
  }

  @Test
  public void postAnAdWithAPictureThroughConfirmTermsAndVerification() throws Exception {
    save("LOGIN_NAME", "seller@example.com", "LOGIN_PASS", "opensesame");
    PostComposeActivity post = compose();
    // nanoTime makes the title unique, so the search at the end finds this ad and no earlier one.
    String title = "cordless drill " + System.nanoTime();
    type(post, R.id.post_compose_title_field, title);
    type(post, R.id.post_compose_price_field, "40");
    type(post, R.id.post_compose_location_field, "port credit");
    // The escaped non-ASCII characters check that the description comes back unchanged on the ad
    // page.
    type(post, R.id.post_compose_description_field, "Drill with two batteries. \u0414\u0440\u0435\u043b\u044c.");

    // A gallery picture in the first slot, a camera picture in the second, which is then removed.
    String path = png(RuntimeEnvironment.getApplication().getCacheDir() + "/gallery.png").getPath();
    Uri picked = Uri.parse("content://gallery/picture/7");
    // The resolver answers the picked URI with a cursor whose every column is the PNG path. This
    // is how the activity turns the URI into a file.
    shadowOf(post.getContentResolver()).setCursor(picked, new BaseCursor() {
      public boolean moveToFirst() { return true; }
      public int getColumnIndex(String column) { return 0; }
      public String getString(int index) { return path; }
      public void close() {}
    });
    post.findViewById(R.id.btnPicture0).performClick();
    // In the picture dialog, item 1 is the gallery, item 0 the camera and item 2 removal, as the
    // steps below show.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    Intent gallery = started(post);
    assertEquals(Intent.ACTION_PICK, gallery.getAction());
    shadowOf(post).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
    Button first = (Button) post.findViewById(R.id.btnPicture0);
    // A filled slot shows the picture as a BitmapDrawable background and has no label.
    assertEquals("", first.getText().toString());
    assertTrue(first.getBackground() instanceof BitmapDrawable);
    // Replacing it, then backing out of the gallery, keeps it.
    first.performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    // A cancelled pick with null data must leave the first picture in place.
    shadowOf(post).receiveResult(started(post), Activity.RESULT_CANCELED, null);

    post.findViewById(R.id.btnPicture1).performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    Intent camera = started(post);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    // The test writes the photo to the path the intent names as EXTRA_OUTPUT, the way a camera app
    // would.
    File photo = png(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    shadowOf(post).receiveResult(camera, Activity.RESULT_OK, null);
    // Once the camera result is handled, the file at that path no longer exists.
    assertFalse(photo.exists());
    Button second = (Button) post.findViewById(R.id.btnPicture1);
    assertEquals("", second.getText().toString());
    second.performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    // Removing the picture restores the "Add Picture" label.
    assertEquals("Add Picture", second.getText().toString());

    Site.barItem(post, 0).performClick();
    Intent verification = started(post);
    // The posting needs word verification; its code comes back as the result of
    // VerificationActivity.
    shadowOf(post).receiveResult(verification, 1, verify(verification));
    Site.waitFor("the reply", () -> message().startsWith("Post Success!"));
    // The neutral button of the success message is the review button. It opens the store page,
    // sets DONE_RATING and finishes with RESULT_FIRST_USER.
    press(DialogInterface.BUTTON_NEUTRAL);
    Intent store = started(post);
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("https://market.android.com/details?id=com.lorvitix.craigslist",
        store.getDataString());
    assertTrue(prefs.getBoolean("DONE_RATING", false));
    assertTrue(post.isFinishing());
    assertEquals(Activity.RESULT_FIRST_USER, shadowOf(post).getResultCode());
    // Results go from the area screen back up to the type screen. Area and category finish on
    // RESULT_FIRST_USER, while the type screen, i = 0, stays open.
    for (int i = 2; i >= 0; i--) {
      shadowOf(chain[i]).receiveResult(starts[i], Activity.RESULT_FIRST_USER, new Intent());
      assertEquals(i > 0, chain[i].isFinishing());
    }

    // Searches the listing with spaces as "+". The row must show title, price, area and the pic
    // marker.
    String found = new PageFetcher("http://toronto.craigslist.ca/search/tla?query="
        + title.replace(' ', '+')).fetch();
    assertTrue(found.contains(title + "</a> $40<font size=\"-1\"> (port credit)</font> pic"));
    String ad =
        new PageFetcher(RegexScanner.extractGroup(found, "href=\"([^\"]*)\">" + title)).fetch();
    // Only the first picture was posted; the removed second one is absent.
    assertTrue(ad.contains("-1.png") && !ad.contains("-2.png"));
    assertTrue(ad.contains("Drill with two batteries. \u0414\u0440\u0435\u043b\u044c."));
  }

  @Test
  public void composeRefusesMissingFieldsAndShowsTheServersRefusalsWithoutALogin() {
    PostComposeActivity post = compose();
    // Back is sent as a key down then a key up. Together they raise the cancel prompt, and its
    // negative button keeps the screen open.
    post.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    post.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals("Are you sure to cancel the post?", message());
    press(DialogInterface.BUTTON_NEGATIVE);
    assertFalse(post.isFinishing());
    Site.button(post, "Post").performClick();
    assertEquals("Please enter a title", message());
    // Two spaces pass the local title check, so the next message is about the description.
    type(post, R.id.post_compose_title_field, "  ");
    Site.barItem(post, 0).performClick();
    assertEquals("Please enter a description", message());
    type(post, R.id.post_compose_description_field, "Drill with two batteries.");
    Site.barItem(post, 0).performClick();
    assertEquals("Please enter your email", message());

    type(post, R.id.post_compose_email_field, "buyer@example.com");
    Site.barItem(post, 0).performClick();
    // With no login, the site answers with "Please fill in all fields". OK on it keeps the screen.
    Site.waitFor("the reply", () -> message().equals("Please fill in all fields"));
    press(DialogInterface.BUTTON_POSITIVE);
    assertFalse(post.isFinishing());

    type(post, R.id.post_compose_title_field, "drill");
    Site.button(post, "Post").performClick();
    Intent verification = started(post);
    // A made-up code is returned as the verification result. The site rejects it, and OK on that
    // message closes the screen.
    shadowOf(post).receiveResult(verification, 1, new Intent().putExtra("verificationCode", "vc0"));
    Site.waitFor("the reply", () -> message().contains("verification code was not accepted"));
    press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(post.isFinishing());
  }

  @Test
  public void postingAsksForALocationThenForALoginWithoutOrWithWrongCredentials() {
    SearchActivity home = open(SearchActivity.class, null);
    Site.barItem(home, 0).performClick();
    // Without a saved location, Compose starts nothing and shows a message instead.
    assertNull(shadowOf(home).getNextStartedActivity());
    assertEquals("Please choose your location", message());

    save("LOCATION_NAME", "toronto", "LOCATION_URL", "http://toronto.craigslist.ca");
    PostSelectionActivity types = postSelection();
    Intent login = started(types);
    assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    // A successful login result gives the type screen its fourth bar item.
    shadowOf(types).receiveResult(login, 1, new Intent().putExtra("loginStatue", true));
    assertEquals(4, types.getGDActionBar().getChildCount());

    save("LOGIN_NAME", "seller@example.com", "LOGIN_PASS", "wrong");
    // With wrong saved credentials the automatic login fails. The password is removed from
    // preferences, the name is kept, and LoginActivity is started.
    types = postSelection();
    login = started(types);
    assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    assertNull(prefs.getString("LOGIN_PASS", null));
    assertEquals("seller@example.com", prefs.getString("LOGIN_NAME", null));

    shadowOf(types).clickMenuItem(R.id.menu_item_login);
    assertEquals(LoginActivity.class.getName(), started(types).getComponent().getClassName());
    shadowOf(types).clickMenuItem(R.id.menu_item_password);
    Intent account = started(types);
    assertEquals(BrowserActivity.class.getName(), account.getComponent().getClassName());
    // The password menu item opens the accounts page in BrowserActivity, passed as the url extra.
    assertEquals("https://accounts.craigslist.org/", account.getStringExtra("url"));
  }

  @Test
  public void accountPageOpensWithTheSessionCookiesAndGoesBackAndForward() {
    save("LOGIN_NAME", "seller@example.com", "LOGIN_PASS", "opensesame",
        "LOCATION_NAME", "toronto", "LOCATION_URL", "http://toronto.craigslist.ca");
    PostSelectionActivity types = postSelection();
    Site.waitFor("the account item", () -> types.getGDActionBar().getChildCount() == 4);
    Site.barItem(types, 0).performClick();
    BrowserActivity browser = open(BrowserActivity.class, started(types));
    String page = "https://accounts.craigslist.org/";
    // The login's session cookie must have been copied into the WebView CookieManager for the
    // accounts page.
    assertTrue(CookieManager.getInstance().getCookie(page).contains("session=" + sessionCookie()));

    WebView web = ReflectionHelpers.getField(browser, "webView");
    assertEquals(page, shadowOf(web).getLastLoadedUrl());
    // The shadow WebView keeps no history of its own, so entries are pushed by hand before the
    // back and forward bar items are checked.
    shadowOf(web).pushEntryToHistory(page);
    // Calling the client directly stands in for following a link inside the page.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page + "x");
    shadowOf(web).pushEntryToHistory(page + "x");
    Site.barItem(browser, 0).performClick();
    assertEquals(page, web.getUrl());
    Site.barItem(browser, 1).performClick();
    assertEquals(page + "x", web.getUrl());
  }

  @Test
  public void verificationShowsTheImageGivesANewOneForWrongWordsAndReturnsTheCode() {
    VerificationActivity v = open(VerificationActivity.class,
        new Intent().putExtra("VerificationUrl", "http://www.google.com/recaptcha/api/noscript"));
    String first = imageUrl(v);
    assertTrue(first, first.startsWith("http://www.google.com/recaptcha/api/image?c=ch"));
    BitmapDrawable image = (BitmapDrawable)
        ((AsyncImageView) v.findViewById(R.id.verify_verification_image)).getDrawable();
    // A 300 by 57 bitmap shows the image was downloaded and decoded, not just requested.
    assertEquals(300, image.getBitmap().getWidth());
    assertEquals(57, image.getBitmap().getHeight());

    type(v, R.id.verify_verificationcode_input, "wrong words");
    Site.button(v, "Verify").performClick();
    // Wrong words make the screen fetch a new image and clear the input instead of finishing.
    Site.waitFor("a new image", () -> !first.equals(imageUrl(v)));
    assertFalse(v.isFinishing());
    assertEquals("", text(v, R.id.verify_verificationcode_input));

    String url = imageUrl(v);
    // Upper-case words are still accepted, and Done on the input submits like the Verify button.
    type(v, R.id.verify_verificationcode_input,
        site.SiteServer.captchaWords(url.substring(url.indexOf("c=") + 2)).toUpperCase());
    ((EditText) v.findViewById(R.id.verify_verificationcode_input))
        .onEditorAction(EditorInfo.IME_ACTION_DONE);
    Site.waitFor("the code", v::isFinishing);
    assertEquals(1, shadowOf(v).getResultCode());
    // The returned code starts with "vc", like every code the site hands out.
    assertTrue(shadowOf(v).getResultIntent().getStringExtra("verificationCode").startsWith("vc"));
  }

  @Test
  public void verificationWithoutAnImageSaysSoAndCloses() {
    VerificationActivity v = open(VerificationActivity.class, new Intent()
        .putExtra("VerificationUrl", "http://www.google.com/recaptcha/api/missing"));
    // Waits until the latest dialog is no longer the progress dialog, that is, until the error
    // alert has replaced it. OK then closes the screen.
    Site.waitFor("the message", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    assertEquals("Cannot load the verification words, please go back and try again.", message());
    press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(v.isFinishing());
  }
}
