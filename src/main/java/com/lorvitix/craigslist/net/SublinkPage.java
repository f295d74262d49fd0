package com.lorvitix.craigslist.net;

import java.util.ArrayList;

import com.lorvitix.craigslist.state.Metro;
import com.lorvitix.craigslist.text.RegexScanner;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Reads the links in the first sublinks span of a page.
 */
public final class SublinkPage extends PageFetcher {
	
	private String linkPattern = "<a href=\"([^\"]*)\"";
	private String titlePattern = "title=\"([^\"]*)\">";
	
	public SublinkPage(String url) {
		super(url);
	}

	/**
	 * Returns an empty list if the page fails; otherwise parent is first, followed by one entry per
	 * anchor in the sublinks span that has both an href and a title (none without that span).
	 */
	public final ArrayList listSublinks(Metro parent) {
		ArrayList metros = new ArrayList();
		String content = fetch();
		if (content == null) {
			return metros;
		}
		metros.add(parent);
		if (content.indexOf("<span class=\"sublinks\">") < 0) {
			return metros;
		}
		content = RegexScanner.substringBetween(content, "<span class=\"sublinks\">", "</span>");
		String[] chunks = content.split("</a>");
		for (String c : chunks) {
			String link = RegexScanner.extractGroup(c, linkPattern);
			String title = RegexScanner.extractGroup(c, titlePattern);
			if (link == null || title == null) {
				continue;
			}
			Metro subarea = new Metro();
			subarea.name = StringEscapeUtils.unescapeHtml4(title);
			// Every "/" is removed from the href before it is appended, so "/abc/" gives parent.url +
			// "/abc".
			subarea.url = parent.url + "/" + link.replace("/", "");
			subarea.state = parent.state;
			subarea.region = parent.region;
			metros.add(subarea);
		}
		return metros;
	}
}
