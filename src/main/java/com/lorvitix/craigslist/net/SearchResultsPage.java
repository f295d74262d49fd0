/*
 * Parses a search results page into Item records holding a title, link, price, location and
 * category. parsePostings fetches the page, splits it into one chunk per posting and pulls each
 * field out with its own regex. Chunks without a title or a link are dropped. When no dollar price
 * appears, a personals tag or a trailing dash number from the title serves as the price and is
 * removed from the title.
 */
package com.lorvitix.craigslist.net;

import com.lorvitix.craigslist.state.Item;
import com.lorvitix.craigslist.text.RegexScanner;
import java.util.ArrayList;

import org.apache.commons.text.StringEscapeUtils;

public final class SearchResultsPage extends PageFetcher {
    private String rowDelimiter = null;
    private String paragraphDelimiter = null;
    private String titleRegex = null;
    private String titleSeparatorRegex = null;
    private String linkRegex = null;
    private String locationRegex = null;
    private String anyTextRegex = null;
    private String bodyStartMarker = null;
    private String bodyEndMarker = null;
    private String imagesRegex = null;
    private String imageSrcRegex = null;
    private String replyRegex = null;
    private String priceRegex = null;
    private String personalsTagRegex = null;
    private String dashNumberRegex = null;
    private String categoryRegex = null;

    public SearchResultsPage(String url) {
        super(url);

        // Postings are split on row paragraphs, with plain paragraph tags as the fallback
        // delimiter.
        rowDelimiter = "<p class=\"row\">";
        paragraphDelimiter = "<p>";
        titleRegex = ">([^<]*)</a>";
        titleSeparatorRegex = "([^><]*) - <a href";
        linkRegex = "<a href=\"([^>]*)\">";
        locationRegex = "<font size=\"-1\"> \\(([^<]*)\\)</font>";
        anyTextRegex = "(.*)";
        bodyStartMarker = "<div class=\"adBody\">";
        bodyEndMarker = "<!-- end adPost -->";
        imagesRegex = "id=\"images:([^>]*)\">";
        imageSrcRegex = "<img[^>]* src=[\"]?([^\" >]*)[\" >]+";
        replyRegex = "b>Reply</b>[^<]*<a href=\"([^<]*)\">click here</a>";
        // A dollar sign followed by digits and dots, e.g. "$1200.50".
        priceRegex = "(\\$[0-9][0-9\\.]*)";
        // Matches tags such as "m4w" or "w4m - 35"; any following run of dashes, spaces and digits
        // is included.
        personalsTagRegex = "([wmt]4[wmt][\\- 0-9]*)";
        // Captures only the digits after a dash and a space, so "Bike - 40" yields "40"; a dash
        // with no digits yields an empty string.
        dashNumberRegex = "- ([0-9]*)";
        categoryRegex = "<small class=\"gc\"><[^>]*>([^<>]*)</a></small>";
    }

    public final ArrayList parsePostings() {
        ArrayList itemList = new ArrayList();
        String content = fetch();

        if (content != null) {
            String sections[] = content.split(rowDelimiter);
            // Fall back to plain paragraphs when the page has few row markers
            if (sections.length < 5) {
                String sections2[] = content.split(paragraphDelimiter);
                // The paragraph split replaces the row split only when it gives more chunks, e.g.
                // 3 row chunks against 20 paragraph chunks.
                if (sections2.length > sections.length)
                    sections = sections2;
            }

            for (String section : sections) {
                String title = null;
                String price = null;
                String url = null;
                String location = null;
                String category = null;

                // Flattening line breaks into spaces makes each posting's markup a single line
                // before the patterns run on it.
                section = section.replace('\n', ' ').replace('\r', ' ');

                // The title is the text before the first closing anchor tag, and the url is the
                // first anchor href.
                title = RegexScanner.extractGroup(section, titleRegex);
                url = RegexScanner.extractGroup(section, linkRegex);
                if ((title == null) || (title.length() == 0) || (url == null))
                    continue;

                Item item = new Item();
                title = StringEscapeUtils.unescapeHtml4(title);
                item.title = title;

                price = RegexScanner.extractGroup(section, priceRegex);
                if ((price == null) || (price.length() == 0)) {
                    // Trace: the title "Bike - 40" has no dollar price and no [wmt]4[wmt] tag, so
                    // the dash pattern gives "40" as the price and the title becomes "Bike - ".
                    price = RegexScanner.extractGroup(title, personalsTagRegex);
                    if ((price == null) || (price.length() == 0))
                        price = RegexScanner.extractGroup(title, dashNumberRegex);
                    if ((price != null) && (price.length() > 0))
                        item.title = title.replace(price, "");
                }

                item.price = price;
                item.url = url;

                location = RegexScanner.extractGroup(section, locationRegex);
                // StringEscapeUtils returns null for null input, so a posting without a location
                // keeps a null location; the category below works the same way.
                location = StringEscapeUtils.unescapeHtml4(location);
                item.location = location;

                category = RegexScanner.extractGroup(section, categoryRegex);
                category = StringEscapeUtils.unescapeHtml4(category);
                item.category = category;

                itemList.add(item);
            }
        }

        return itemList;
    }
}
