/*
 * Checks the page parsers in net/ by loading hand-written markup into each fetcher's content, with
 * no fetch. Flattening helpers turn parsed Metro, Listing and Item objects into pipe-joined
 * strings, so one assertEquals compares values and order together. The same fetcher object is
 * often reused across cases, each call to page() replacing its content. Only the login test goes
 * to the network: it starts the local server, and a real post puts the LoginPage into its
 * reply-reading state before canned replies are fed to onTaskFinished.
 */
package com.lorvitix.craigslist.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvitix.craigslist.Site;
import com.lorvitix.craigslist.state.Item;
import com.lorvitix.craigslist.state.KeyValue;
import com.lorvitix.craigslist.state.Listing;
import com.lorvitix.craigslist.state.FormOption;
import com.lorvitix.craigslist.state.Metro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the page parsers in net/, each read from a small hand-written page in the markup it
 * reads (the page text is set as the fetcher's cache, so nothing is fetched).
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

  /**
   * Returns the same fetcher under its own type so parser calls can chain. Reusing a fetcher
   * simply replaces its earlier content.
   */
  private static <T extends PageFetcher> T page(T fetcher, String html) {
    fetcher.content = html;
    return fetcher;
  }

  /**
   * Null fields print as "null", so a missing value shows up in the expected string.
   */
  private static List<String> metros(ArrayList list) {
    List<String> out = new ArrayList<String>();
    for (Object o : list) {
      Metro m = (Metro) o;
      out.add(m.name + "|" + m.url + "|" + m.state + "|" + m.region);
    }
    return out;
  }

  /**
   * A leading "*" marks a selected listing; in these pages only the ALL entry from a linked
   * heading carries it.
   */
  private static List<String> listings(ArrayList list) {
    List<String> out = new ArrayList<String>();
    for (Object o : list) {
      Listing l = (Listing) o;
      out.add((l.selected ? "*" : "") + l.label + "|" + l.link + "|" + l.section);
    }
    return out;
  }

  @Test
  public void sitesPageGivesEachMetroWithItsStateAndRegionUnderPlainOrLinkedHeadings() {
    String html = """
        <html><head><title>sites</title></head><body>
        <div class="colmask"><h1>US</h1>
        <div class="state_delimiter">Arizona</div>
        <ul><li><a href="http://phoenix.example">phoenix</a></li>
        <li><a href="http://tucson.example">tucson</a></li></ul>
        <div class="state_delimiter">California</div>
        <ul><li><a href="http://sfbay.example">SF bay area</a></li></ul>
        </div>
        <div class="colmask"><h1><a href="/canada/">Canada</a></h1>
        <div class="state_delimiter">Ontario</div>
        <ul><li><a href="http://toronto.example">toronto</a></li></ul>
        </div></body></html>
        """;
    // Each word's first letter is capitalised and existing capitals are kept: "SF bay area"
    // becomes "SF Bay Area". The state comes from the nearest state delimiter above the link. The
    // region comes from the column's h1, whether it is plain text or wrapped in a link.
    assertEquals(Arrays.asList(
        "Phoenix|http://phoenix.example|Arizona|US",
        "Tucson|http://tucson.example|Arizona|US",
        "SF Bay Area|http://sfbay.example|California|US",
        "Toronto|http://toronto.example|Ontario|Canada"),
        metros(page(new StateListPage(null), html).parseStates()));
  }

  @Test
  public void categoryHeadingsGiveAnAllEntryOnlyWhenLinkedAndNamesAreDecodedAndCapitalised() {
    String html = """
        <ul><li><a href="https://post.example/c/x">post to classifieds</a></li></ul>
        <div class="col"><h4 class="ban"><a href="/cgi-bin/browse.cgi?category=sss">for sale</a></h4>
        <ul><li><a href="/cgi-bin/browse.cgi?category=bar">barter &amp; trade</a></li>
        <li><a href="bik/">bicycles</a></li></ul></div>
        <div class="col"><h4 class="ban">tickets &amp; events</h4>
        <ul><li><a href="tia/">tickets</a></li></ul></div>
        <div class="col"><h4 class="ban"><a href="forums/">discussion forums</a></h4>
        <ul><li><a href="forums/?forumID=3">apple</a></li></ul></div>
        <div class="col"><h4 class="ban"><a href="jjj/">jobs</a></h4></div>
        """;
    // The link before the first column gives nothing. A linked heading gives a selected ALL entry,
    // and browse.cgi?category=sss becomes sss/. The unlinked tickets heading gives no ALL entry
    // but still names the section, and entities decode to "&". The forums column is skipped
    // entirely. Jobs has no entries yet still yields its ALL entry.
    assertEquals(Arrays.asList(
        "*ALL For Sale|sss/|For Sale",
        "Barter & Trade|bar/|For Sale",
        "Bicycles|bik/|For Sale",
        "Tickets|tia/|Tickets & Events",
        "*ALL Jobs|jjj/|Jobs"),
        listings(page(new CategoryListPage(null), html).parseCategories()));
  }

  @Test
  public void casualFurnitureCarsAndApartmentsExpandAfterTheirEntry() {
    String html = """
        <div class="col"><h4 class="ban">personals</h4>
        <ul><li><a href="cas/">casual encounters</a></li></ul></div>
        <div class="col"><h4 class="ban"><a href="hhh/">housing</a></h4>
        <ul><li><a href="/cgi-bin/apartments.cgi?areaID=1">apts / housing</a></li>
        <li><a href="roo/">rooms</a></li></ul></div>
        <div class="col"><h4 class="ban"><a href="sss/">for sale</a></h4>
        <ul><li><a href="fua/">furniture</a></li><li><a href="cta/">cars+trucks</a></li></ul></div>
        """;
    // Casual encounters is followed by four variants sharing its link. The apartments cgi link is
    // replaced by three apartment entries with their own links, and it has no entry under its own
    // label. Furniture and cars each gain owner and dealer entries. "Cars+trucks" capitalises only
    // its first letter, since "+" does not split words.
    assertEquals(Arrays.asList(
        "Casual Encounters|cas/|Personals",
        "Casual Encounters (w4m)|cas/|Personals",
        "Casual Encounters (w4w)|cas/|Personals",
        "Casual Encounters (m4w)|cas/|Personals",
        "Casual Encounters (m4m)|cas/|Personals",
        "*ALL Housing|hhh/|Housing",
        "All Apartments|aap/|Housing",
        "All No-Fee Apartments|nfa/|Housing",
        "By-Owner Apartments|abo/|Housing",
        "Rooms|roo/|Housing",
        "*ALL For Sale|sss/|For Sale",
        "Furniture|fua/|For Sale",
        "Furniture - By Owner|fuo/|For Sale",
        "Furniture - By Dealer|fud/|For Sale",
        "Cars+trucks|cta/|For Sale",
        "Cars+trucks - By Owner|cto/|For Sale",
        "Cars+trucks - By Dealer|ctd/|For Sale"),
        listings(page(new CategoryListPage(null), html).parseCategories()));
  }

  /**
   * The title, price, url, location and category are joined with "|", and missing values appear as
   * "null".
   */
  private static List<String> items(ArrayList list) {
    List<String> out = new ArrayList<String>();
    for (Object o : list) {
      Item i = (Item) o;
      out.add(i.title + "|" + i.price + "|" + i.url + "|" + i.location + "|" + i.category);
    }
    return out;
  }

  @Test
  public void searchRowsTakeTheDollarPriceElseATagOrNumberCutFromTheTitle() {
    String html = """
        <html><body><h4>6 postings found</h4>
        <p class="row"><a href="http://x.example/ela/1.html">tom &amp; jerry dvd</a> $12
        <font size="-1"> (soma &amp; mission)</font> pic <small class="gc"><a href="/ela/">electronics &amp; tv</a></small></p>
        <p class="row"><a href="http://x.example/cas/2.html">coffee walk - w4m - 29</a><font size="-1"> (north beach)</font></p>
        <p class="row"><a href="http://x.example/wan/3.html">bike wanted - 35</a></p>
        <p class="row"><a href="http://x.example/zip/4.html">free boxes</a></p>
        <p class="row"><a href="http://x.example/zip/5.html"></a> $5</p>
        </body></html>
        """;
    // The first row takes its dollar price, the font text without its parentheses as location, and
    // the small link as category. With no dollar amount, the second row's trailing " w4m - 29" tag
    // is cut from the title to become the price, and the third row's trailing number likewise. The
    // fourth has no price. The row with empty link text is dropped despite its price, and the h4
    // count line yields nothing.
    assertEquals(Arrays.asList(
        "tom & jerry dvd|$12|http://x.example/ela/1.html|soma & mission|electronics & tv",
        "coffee walk - |w4m - 29|http://x.example/cas/2.html|north beach|null",
        "bike wanted - |35|http://x.example/wan/3.html|null|null",
        "free boxes|null|http://x.example/zip/4.html|null|null"),
        items(page(new SearchResultsPage(null), html).parsePostings()));
  }

  @Test
  public void searchPageWithFewRowMarkersIsReadByParagraphs() {
    String html = "<p><a href=\"http://x.example/1.html\">lamp</a> $8</p>"
        + "<p><a href=\"http://x.example/2.html\">desk</a> $40</p>";
    // Without row-class paragraphs the parser falls back to splitting on plain p tags, with the
    // same fields read from each.
    assertEquals(Arrays.asList("lamp|$8|http://x.example/1.html|null|null",
        "desk|$40|http://x.example/2.html|null|null"),
        items(page(new SearchResultsPage(null), html).parsePostings()));
  }

  @Test
  public void postingGivesBodyDateImagesPhoneAndAnAddressOrTheReplyPageUrl() {
    String html = """
        <h2>oak table - $180 (mission)</h2>
        Reply to: <a href="mailto:sale-1@example.com?subject=oak">sale-1@example.com</a><br>
        Date: 2024-05-01, 10:00AM PST<br>
        <div id="userbody">
        Solid oak. Call (415) 555-0134 after 5pm.
        <!-- START CLTAGS -->
        <!-- END CLTAGS -->
        </div>
        <table summary="craigslist hosted images">
        <tr><td align="center"><img src="http://img.example/1-1.png" alt="1"></td><td><img src="http://img.example/1-2.png"></td></tr>
        </table>
        """;
    Item item = new Item();
    page(new PostingPage("http://x.example/fuo/1.html"), html).parsePosting(item);
    // The description runs from the userbody opening tag, which is kept, up to the tags marker,
    // and the tags block is excluded.
    assertEquals("<div id=\"userbody\">\nSolid oak. Call (415) 555-0134 after 5pm.\n", item.description);
    // The parsed time may carry surrounding whitespace, so only its trimmed form is compared.
    assertEquals("2024-05-01, 10:00AM PST", item.time.trim());
    // Image addresses come from the hosted-images table in document order, whether or not an img
    // has alt text.
    assertEquals(Arrays.asList("http://img.example/1-1.png", "http://img.example/1-2.png"), item.imageUrls);
    assertEquals("(415) 555-0134", item.phone);
    // With a mailto link, the email field holds the address itself.
    assertEquals("sale-1@example.com", item.email);

    html = """
        <h2>sofa</h2>
        <form id="reply" action="/reply/2" method="get"><input type="submit" value="reply"></form>
        Date: 2024-05-02, 09:15AM PST<br>
        <div id="userbody">Two seats, no calls.<!-- START CLTAGS --><!-- END CLTAGS --></div>
        PostingID: 2345678901
        """;
    item = new Item();
    page(new PostingPage("http://x.example/fuo/2.html"), html).parsePosting(item);
    // Without a mailto link, the email field holds the reply form's relative action resolved
    // against the posting's host.
    assertEquals("http://x.example/reply/2", item.email);
    // A posting without an image table gives an empty list, not null.
    assertEquals(Arrays.asList(), item.imageUrls);
    // No phone-shaped text leaves phone null.
    assertNull(item.phone);
  }

  @Test
  public void postPageTypeIsTheFirstMarkerFoundInItsOrder() {
    // Each text holds its own type's marker followed by the marker of another case. So the
    // expected type shows which marker is checked first, whatever its position in the text. The
    // lowercase last case shows that matching is case-sensitive.
    Object[][] cases = {
      {"What type of posting is this: Please choose a category:", PostPageType.POST_PAGE_SECTION},
      {"Please choose a category: Posting Description:", PostPageType.POST_PAGE_CATEGORY},
      {"Posting Description: choose the area nearest you", PostPageType.POST_PAGE_COMPOSE},
      {"Please choose the area nearest you: Phone verified", PostPageType.POST_PAGE_SUBURB},
      {"Telephone Account Verification. To finalize your post", PostPageType.POST_PAGE_PHONE_VERIFICATION},
      {"To finalize your post. Please review and confirm", PostPageType.POST_PAGE_VERIFICATION},
      {"Please review and confirm. MODIFICATIONS TO THIS AGREEMENT", PostPageType.POST_PAGE_CONFIRM},
      {"MODIFICATIONS TO THIS AGREEMENT. You need to have a", PostPageType.POST_PAGE_TERM_OF_USE},
      {"You need to have a phone. Which of these locations fits best", PostPageType.POST_PAGE_PHONE_VERIFICATION},
      {"This category needs to be authenticated by phone", PostPageType.POST_PAGE_PHONE_VERIFICATION},
      {"Which of these locations fits best?", PostPageType.POST_PAGE_AREA},
      {"posting description:", PostPageType.POST_PAGE_UNKNOWN},
    };
    // One page object serves all cases, and page() swaps in each text before getPageType reads it;
    // the text is also the failure message.
    PostFormPage form = new PostFormPage();
    for (Object[] c : cases)
      assertEquals((String) c[0], c[1], page(form, (String) c[0]).getPageType());
  }

  @Test
  public void postFormHelpersReadOptionsHiddenFieldsActionAndInputs() {
    String html = """
        <ul><li><a href="https://post.example/c/sfbay">post to classifieds</a></li></ul>
        <input type="hidden" name="outside" value="no">
        <form action="/c/sfbay" method="post">
        <input type="hidden" name="step" value="area">
        <input type="hidden" name="postingFormStateToken" value="pf12">
        <input type="radio" name="area" value="0"><big>bypass this step</big><br>
        <input type="radio" name="area" value="sfc">city of
           san francisco<br>
        <input type="radio" name="area" value="pen"> peninsula &amp; coast <br>
        <input type="text" size="30" name="PostingTitle"><input type="text" name="Ask" size="20">
        <input type="text" name="FromEMail"
          value="a@b.example">
        <input type="submit" name="go" value="Continue">
        </form>
        """;
    PostFormPage form = page(new PostFormPage(), html);
    // The test reads the first option and the last two. The first title is capitalised, "<big>"
    // tags are stripped, whitespace across the line break collapses to one space, and the entity
    // is decoded.
    ArrayList options = form.getRadioOptions();
    String[] first = {"Bypass this step|area|0", "city of san francisco|area|sfc", "peninsula & coast|area|pen"};
    int[] at = {0, options.size() - 2, options.size() - 1};
    for (int i = 0; i < 3; i++) {
      FormOption d = (FormOption) options.get(at[i]);
      assertEquals(first[i], d.title + "|" + d.name + "|" + d.value);
    }
    // Returns the posting token, not the first hidden field in the form nor the hidden input
    // outside it.
    KeyValue hidden = form.getHiddenField();
    assertEquals("postingFormStateToken=pf12", hidden.getKey() + "=" + hidden.getValue());
    // A relative action is resolved against a fixed posting host, not the host of the post link on
    // the page.
    assertEquals("https://post.craigslist.org/c/sfbay", form.getFormAction());
    assertEquals("https://post.example/c/sfbay", form.getPostLink());
    List<String> inputs = new ArrayList<String>();
    for (Object o : form.getFormInputs())
      inputs.add(((KeyValue) o).getKey() + "=" + ((KeyValue) o).getValue());
    // Lists hidden, radio and valued inputs inside the form in document order. Text inputs without
    // a value are skipped, as is the hidden input outside the form, while a value attribute on a
    // following line is still read.
    assertEquals(Arrays.asList("step=area", "postingFormStateToken=pf12", "area=0", "area=sfc",
        "area=pen", "FromEMail=a@b.example", "go=Continue"), inputs);
    // Looks up an input by a fragment of its attributes and returns its name.
    assertEquals("PostingTitle", form.findInputName("size=\"30\""));
    assertEquals("Ask", form.findInputName("size=\"20\""));
    assertEquals("a@b.example", form.findInputValue("FromEMail"));
    assertEquals("go", form.findSubmitName());

    // An absolute action is returned as written.
    page(form, "<form action=\"https://post.example/c/x\"></form>");
    assertEquals("https://post.example/c/x", form.getFormAction());

    // No action, or no page, gives no action and no hidden field.
    page(form, "<form method=\"post\"></form>");
    assertNull(form.getFormAction());
    // The request points at a host under the reserved .invalid domain, which never resolves.
    page(form, null).setRequest(null, null, "http://nowhere.invalid/c/x");
    assertNull(form.getFormAction());
    assertNull(form.getHiddenField());

    // A post that fails gives no reply, not the page cached before it.
    PostFormPage sent = page(new PostFormPage(), html);
    sent.setRequest(null, null, "http://nowhere.invalid/c/x");
    // An empty parameter list is enough to exercise the failing request.
    assertNull(sent.post(new ArrayList(), FormEncoding.URL_ENCODED));
    assertNull(sent.content);
    assertFalse(sent.succeeded);
  }

  @Test
  public void captchaPagesGiveTheImageTheChallengeAndTheCode() {
    CaptchaPage captcha = page(new CaptchaPage(null), """
        <form action="" method="POST">
        <center><img width="300" height="57" alt="" src="image?c=ch7"></center>
        <input type="hidden" name="recaptcha_challenge_field" id="recaptcha_challenge_field" value="ch7">
        </form>
        """);
    // The image source is returned as written, not resolved to a full address.
    assertEquals("image?c=ch7", captcha.getCaptchaImageUrl());
    assertEquals("ch7", captcha.getChallengeValue());
    // A page with no textarea gives null; the same object is then reloaded with a code page.
    assertNull(captcha.getTextareaContent());
    page(captcha, "<p>Copy this code.</p>\n<textarea rows=\"5\" cols=\"100\">vc12ab</textarea>");
    assertEquals("vc12ab", captcha.getTextareaContent());
  }

  @Test
  public void loginReplyGivesSuccessVerificationResetOrFailure() {
    // Must come first because loginWithCaptcha sends a real request.
    Site.start();
    final List<String> results = new ArrayList<String>();
    final LoginPage login = new LoginPage();
    // Each callback is recorded as a string so both the call and its arguments can be compared.
    // The captcha entry records whether the page passed back is this same LoginPage.
    LoginCallback callback = new LoginCallback() {
      @Override
      public void onLoginResult(boolean success, String errorMessage) {
        results.add(success + ":" + errorMessage);
      }

      @Override
      public void onCaptchaRequired(LoginPage page) {
        results.add("captcha:" + (page == login));
      }
    };
    // A real post (wrong password) puts the page in its answer-reading state.
    login.loginWithCaptcha("seller@example.com", "wrong", callback, "ch1");
    // Polling through waitFor lets the main looper deliver the callback.
    Site.waitFor("the login reply", () -> !results.isEmpty());
    // A wrong password reports failure with no message.
    assertEquals(Arrays.asList("false:null"), results);

    String frame = "<iframe src=\"http://www.google.com/recaptcha/api/noscript?k=l\"></iframe>";
    // A home heading naming the account means success, even when the address follows the heading
    // elsewhere. A different address means failure. A reCAPTCHA iframe triggers the captcha
    // callback even when reset text is present.
    String[][] replies = {
      {"<h3>home of seller@example.com</h3>", "true:null"},
      {"<h3>home of</h3><p>seller@example.com</p>", "true:null"},
      {"<h3>home of someone@example.com</h3>", "false:null"},
      {frame + "<p>You must reset your account password.</p>", "captcha:true"},
    };
    for (String[] reply : replies) {
      results.clear();
      // Calling onTaskFinished directly reuses the reply-reading state left by the real post, with
      // only the content replaced.
      page(login, reply[0]).onTaskFinished(login);
      assertEquals(reply[0], Arrays.asList(reply[1]), results);
    }
    // The iframe's source is kept from the captcha reply.
    assertEquals("http://www.google.com/recaptcha/api/noscript?k=l", login.getIframeSource());

    // Last, so the session's login time is back at 0 for the tests that follow.
    results.clear();
    page(login, "<p>You must reset your account password. A link was sent.</p>").onTaskFinished(login);
    assertEquals(1, results.size());
    // Reset text without an iframe gives failure, and the message ends with the reset sentence.
    assertTrue(results.get(0), results.get(0).matches("false:.*reset your account password\\."));
  }

  @Test
  public void sublinksOfAMetroFollowItWithTheirTitlesAndOwnUrls() {
    Metro metro = new Metro();
    metro.name = "SF Bay Area";
    metro.url = "http://sfbay.example";
    metro.state = "California";
    metro.region = "US";
    String html = """
        <ul><li><a href="https://post.example/c/sfbay">post to classifieds</a></li></ul>
        <span class="sublinks"> <a href="/sfc/" title="city of san francisco">sfc</a>
         <a href="/pen/" title="peninsula &amp; coast">pen</a> <a href="/help/">help</a> </span>
        <a href="/about/" title="about us">about</a>
        """;
    // The metro itself comes first as the same object. It is followed by one Metro per titled link
    // inside the sublinks span: the title is decoded, the path is appended to the metro url
    // without its trailing slash, and state and region are copied. The untitled help link and the
    // link outside the span are skipped.
    ArrayList list = page(new SublinkPage(null), html).listSublinks(metro);
    assertTrue(list.get(0) == metro);
    assertEquals(Arrays.asList("SF Bay Area|http://sfbay.example|California|US",
        "city of san francisco|http://sfbay.example/sfc|California|US",
        "peninsula & coast|http://sfbay.example/pen|California|US"), metros(list));

    // A page without a sublinks span gives only the metro itself.
    list = page(new SublinkPage(null), "<ul><li><a href=\"/post/\">post</a></li></ul>\n").listSublinks(metro);
    assertEquals(Arrays.asList(metro), list);
  }
}
