/*
 * Parses a page listing regions, states and their metro sites into Metro records. parseStates cuts
 * the page into column chunks and reads one region heading per chunk, plain or linked. It then
 * cuts each chunk into state blocks and turns every metro link in a block into a Metro that
 * carries its name, URL, state and region.
 */
package com.lorvitix.craigslist.net;

import com.lorvitix.craigslist.state.Metro;
import com.lorvitix.craigslist.text.RegexScanner;
import java.util.ArrayList;

import org.apache.commons.text.WordUtils;

public final class StateListPage extends PageFetcher {
    private String columnDelimiter = null;
    private String regionRegex = null;
    private String linkedRegionRegex = null;
    private String stateDelimiter = null;
    private String stateNameRegex = null;
    private String metroRegex = null;

    public StateListPage(String url) {
        super(url);

        columnDelimiter = "<div class=\"colmask\">";
        regionRegex = ">([^<]*)</h1>";
        linkedRegionRegex = ">([^<]*)</a></h1>";
        stateDelimiter = "<div class=\"state_delimiter\"";
        // Takes the text that closes the state marker's div, e.g. ">Texas</div>" yields "Texas".
        stateNameRegex = ">([^>]*)</div>";
        metroRegex = "<li><a href=\"([^\"]*)\">([^<]*)</a></li>";
    }

    /**
     * Builds one Metro per metro link, tagged with its state and its column's region; an
     * empty list when the fetch fails.
     */
    public final ArrayList parseStates() {
        String content = fetch();
        ArrayList metros = new ArrayList();
        if (content == null)
            return metros;

        // Each column chunk is expected to carry one region; chunks with no region at all are
        // skipped.
        String columns[] = content.split(columnDelimiter);
        for (String column : columns) {
            String region = RegexScanner.extractGroup(column, regionRegex);
            // An empty plain heading also falls back to the linked form. Only a null result skips
            // the column, so an empty linked heading is still accepted as the region.
            if ((region == null) || (region.length() == 0))
                region = RegexScanner.extractGroup(column, linkedRegionRegex);
            if (region == null)
                continue;

            // The piece before the first state marker goes through the same state-name check as
            // every other piece.
            String states[] = column.split(stateDelimiter);
            for (String state : states) {
                String stateName = RegexScanner.extractGroup(state, stateNameRegex);
                if ((stateName == null) || (stateName.length() == 0))
                    continue;

                RegexScanner scanner = new RegexScanner(state, metroRegex, null, null);

                while (scanner.find()) {
                    String metroUrl = scanner.group(1);
                    String metroName = scanner.group(2);

                    // A missing group stops the scan of this state's block.
                    if (metroUrl == null)
                        break;
                    if (metroName == null)
                        break;
                    // Capitalizes each word, so "new york city" becomes "New York City"; state and
                    // region names are stored exactly as found.
                    metroName = WordUtils.capitalize(metroName);

                    Metro metro = new Metro();
                    metro.url = metroUrl;
                    metro.name = metroName;
                    metro.state = stateName;
                    metro.region = region;
                    metros.add(metro);
                }
            }
        }

        return metros;
    }
}
