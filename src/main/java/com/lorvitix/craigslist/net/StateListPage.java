package com.lorvitix.craigslist.net;

import com.lorvitix.craigslist.state.RecentMetro;
import com.lorvitix.craigslist.text.RegexScanner;
import java.util.ArrayList;

import org.apache.commons.text.WordUtils;

public final class StateListPage extends PageFetcher {
    private String columnDelimiter = null;
    private String titleRegex = null;
    private String linkTitleRegex = null;
    private String stateDelimiter = null;
    private String stateNameRegex = null;
    private String itemRegex = null;

    public StateListPage(String url) {
        super(url);

        columnDelimiter = "<div class=\"colmask\">";
        titleRegex = ">([^<]*)</h1>";
        linkTitleRegex = ">([^<]*)</a></h1>";
        stateDelimiter = "<div class=\"state_delimiter\"";
        stateNameRegex = ">([^>]*)</div>";
        itemRegex = "<li><a href=\"([^\"]*)\">([^<]*)</a></li>";
    }

    /**
     * Builds one RecentMetro per region link, tagged with its state and its column's title; an
     * empty list when the fetch fails.
     */
    public final ArrayList parseStates() {
        String content = fetch();
        ArrayList statesList = new ArrayList();
        if (content == null)
            return statesList;

        // Each column chunk is expected to carry one title; chunks with no title at all are
        // skipped.
        String columns[] = content.split(columnDelimiter);
        for (String column : columns) {
            String title = RegexScanner.extractGroup(column, titleRegex);
            // Tries a plain heading first, then a heading wrapped in a link; an empty result from
            // the second is still kept.
            if ((title == null) || (title.length() == 0))
                title = RegexScanner.extractGroup(column, linkTitleRegex);
            if (title == null)
                continue;

            String states[] = column.split(stateDelimiter);
            for (String state : states) {
                String stateName = RegexScanner.extractGroup(state, stateNameRegex);
                if ((stateName == null) || (stateName.length() == 0))
                    continue;

                RegexScanner scanner = new RegexScanner(state, itemRegex, null, null);

                while (scanner.find()) {
                    String regionLink = scanner.group(1);
                    String regionName = scanner.group(2);

                    // A missing group ends this state's scan rather than skipping one entry.
                    if (regionLink == null)
                        break;
                    if (regionName == null)
                        break;
                    regionName = WordUtils.capitalize(regionName);

                    RecentMetro recentMetro = new RecentMetro();
                    recentMetro.url = regionLink;
                    recentMetro.name = regionName;
                    recentMetro.state = stateName;
                    recentMetro.region = title;
                    statesList.add(recentMetro);
                }
            }
        }

        return statesList;
    }
}
