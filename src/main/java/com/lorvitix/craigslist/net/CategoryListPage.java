/*
 * Turns a category index page into a flat list of Listing entries for choosing search categories.
 * parseCategories fetches the page and cuts it into column chunks. In each chunk it reads a
 * category heading, which may be linked or plain, and then the subcategory links under it; a
 * linked heading also produces an "ALL" entry that starts selected. Some subcategories add derived
 * entries through the static helpers: gender variants for casual, owner and dealer splits for
 * furniture and cars, and a fixed set of apartment entries in place of the apartments script link.
 */
package com.lorvitix.craigslist.net;

import com.lorvitix.craigslist.state.Listing;
import com.lorvitix.craigslist.text.RegexScanner;
import java.util.ArrayList;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.WordUtils;

public final class CategoryListPage extends PageFetcher {
    /**
     * Literal markup the page is split on; each resulting chunk is handled as one category column.
     */
    private String categoryDelimiter = null;
    private String categoryLinkRegex = null;
    private String categoryTitleRegex = null;
    private String subcategoryRegex = null;

    public CategoryListPage(String url) {
        super(url);

        categoryDelimiter = "class=\"col\">";
        // Group 1 is the heading's href and group 2 its title; the plain-title pattern on the next
        // line is the fallback for headings without a link.
        categoryLinkRegex = "<h4 class=\"ban\"><a href=\"([^\"]*)\">([^<]*)</a></h4>";
        categoryTitleRegex = "<h4 class=\"ban\">([^<]*)</h4>";
        subcategoryRegex = "<li><a href=\"([^\"]*)\">([^<]*)</a></li>";
    }

    /**
     * Adds four copies with the label suffixed by each pair, e.g. "casual (w4m)"; link and section
     * are shared with the base listing.
     */
    private static void addGenderVariants(ArrayList list, Listing listing) {
        String genders[] = new String[4];
        genders[0] = "w4m";
        genders[1] = "w4w";
        genders[2] = "m4w";
        genders[3] = "m4m";
        for (int i = 0; i < 4; i++) {
            Listing variant = new Listing();
            variant.label = listing.label + " (" + genders[i] + ")";
            variant.link = listing.link;
            variant.section = listing.section;
            list.add(variant);
        }
    }

    /**
     * Adds the fixed apartment entries; the section argument is the category title and is stored as
     * their section.
     */
    private static void addApartmentTypes(ArrayList list, String section) {
        String apts[][] = new String[4][];
        apts[0] = new String[2];
        apts[0][0] = "All Apartments";
        apts[0][1] = "aap/";
        apts[1] = new String[2];
        apts[1][0] = "All No-Fee Apartments";
        apts[1][1] = "nfa/";
        apts[2] = new String[2];
        apts[2][0] = "By-Owner Apartments";
        apts[2][1] = "abo/";
        apts[3] = new String[2];
        for (int i = 0; i < 3; i++) {
            Listing listing = new Listing();
            listing.label = apts[i][0];
            listing.link = apts[i][1];
            listing.section = section;
            list.add(listing);
        }
    }

    /**
     * Adds an owner entry and a dealer entry. Unlike the gender variants, each gets its own link
     * rather than the base link, so "Furniture" at fua/ becomes "Furniture - By Owner" at fuo/ and
     * "Furniture - By Dealer" at fud/.
     */
    private static void addFurnitureDealerTypes(ArrayList list, Listing listing) {
        String dealers[][] = new String[2][2];
        dealers[0][0] = "- By Owner";
        dealers[0][1] = "fuo/";
        dealers[1][0] = "- By Dealer";
        dealers[1][1] = "fud/";

        for (int i = 0; i < 2; i++) {
            Listing variant = new Listing();
            variant.label = listing.label + " " + dealers[i][0];
            variant.link = dealers[i][1];
            variant.section = listing.section;
            list.add(variant);
        }
    }

    /**
     * Same shape as the furniture split, but uses the cto/ and ctd/ links for cars.
     */
    private static void addCarDealerTypes(ArrayList list, Listing listing) {
        String dealers[][] = new String[2][2];
        dealers[0][0] = "- By Owner";
        dealers[0][1] = "cto/";
        dealers[1][0] = "- By Dealer";
        dealers[1][1] = "ctd/";
        for (int i = 0; i < 2; i++) {
            Listing variant = new Listing();
            variant.label = listing.label + " " + dealers[i][0];
            variant.link = dealers[i][1];
            variant.section = listing.section;
            list.add(variant);
        }
    }

    /**
     * Returns an empty list when the fetch gives null. Otherwise entries come out in page order,
     * and derived entries follow directly after the subcategory they were built from.
     */
    public final ArrayList parseCategories() {
        String content = fetch();
        ArrayList result = new ArrayList();

        if (content == null)
            return result;

        // The chunk before the first delimiter is scanned as well; it only drops out if no heading
        // is found in it.
        String sections[] = content.split(categoryDelimiter);
        for (String section : sections) {
            String categoryLink = null;
            String categoryTitle = null;

            RegexScanner categoryLinkScanner = new RegexScanner(section, categoryLinkRegex, null, null);
            if (categoryLinkScanner.find()) {
                categoryLink = categoryLinkScanner.group(1);
                categoryTitle = categoryLinkScanner.group(2);
            }

            // A missing group means the linked heading did not match, so the plain heading pattern
            // is tried for the title alone; categoryLink then stays null and no ALL entry is added
            // for this column.
            if ((categoryLink == null) || (categoryTitle == null)) {
                RegexScanner categoryTitleScanner = new RegexScanner(section, categoryTitleRegex, null, null);
                if (categoryTitleScanner.find()) {
                    categoryTitle = categoryTitleScanner.group(1);
                }
            }

            // Forum categories are skipped along with all their subcategory links. The test runs
            // before capitalization, so it matches the lowercase word as it appears in the markup.
            if ((categoryTitle != null) && (categoryTitle.indexOf("forums") >= 0))
                continue;

            if (categoryTitle == null)
                continue;

            // Entities are decoded before capitalizing, so "for sale &amp; wanted" becomes "For
            // Sale & Wanted".
            categoryTitle = StringEscapeUtils.unescapeHtml4(categoryTitle);
            categoryTitle = WordUtils.capitalize(categoryTitle);
            if (categoryLink != null) {
                Listing categoryListing = new Listing();
                categoryListing.label = "ALL " + categoryTitle;

                // Script links are reduced to their category parameter plus a slash; for example,
                // a link containing "/cgi-bin/" and "category=abc" becomes "abc/".
                if (categoryLink.indexOf("/cgi-bin/") >= 0) {
                    String subcategory = RegexScanner.extractGroup(categoryLink, "category=([a-zA-Z0-9]*)");
                    categoryLink = String.valueOf(subcategory) + "/";
                }
                categoryListing.link = categoryLink;
                categoryListing.section = categoryTitle;
                // Only ALL entries are marked selected here; subcategory entries do not set the
                // flag.
                categoryListing.selected = true;
                result.add(categoryListing);
            }

            RegexScanner subcategoryScanner = new RegexScanner(section, subcategoryRegex, null, null);
            while (subcategoryScanner.find()) {
                String subcategoryLink = subcategoryScanner.group(1);
                String subcategoryTitle = subcategoryScanner.group(2);
                subcategoryTitle = StringEscapeUtils.unescapeHtml4(subcategoryTitle);
                subcategoryTitle = WordUtils.capitalize(subcategoryTitle);

                // A missing group ends the scan of this chunk instead of skipping a single match.
                if (subcategoryLink == null)
                    break;
                if (subcategoryTitle == null)
                    break;
                // The apartments script link gets no entry of its own; the fixed apartment entries
                // take its place under the current category title.
                if (subcategoryLink.indexOf("/cgi-bin/apartments.cgi") >= 0) {
                    addApartmentTypes(result, categoryTitle);
                } else {
                    if (subcategoryLink.indexOf("/cgi-bin/") >= 0) {
                        String categoryShortName = RegexScanner.extractGroup(subcategoryLink, "category=([a-zA-Z0-9]*)");
                        subcategoryLink = String.valueOf(categoryShortName) + "/";
                    }

                    Listing subcategoryListing = new Listing();
                    subcategoryListing.label = subcategoryTitle;
                    subcategoryListing.link = subcategoryLink;
                    subcategoryListing.section = categoryTitle;
                    result.add(subcategoryListing);

                    // The match uses the link after script-link reduction. A casual subcategory
                    // written as a script URL with category=cas therefore still triggers the
                    // gender variants.
                    if (subcategoryListing.link.compareTo("cas/") == 0)
                        addGenderVariants(result, subcategoryListing);
                    else if (subcategoryListing.link.compareTo("fua/") == 0)
                        addFurnitureDealerTypes(result, subcategoryListing);
                    else if (subcategoryListing.link.compareTo("cta/") == 0)
                        addCarDealerTypes(result, subcategoryListing);
                }
            }
        }

        return result;
    }
}
