/*
 * Fills an Item from a posting's HTML: description, date, image URLs, reply address and phone
 * number. parsePosting calls fetch() before each section, and after the first call this returns
 * the cached page. The method returns early, leaving the item untouched, only when the page can't
 * be fetched.
 */
package com.lorvitix.craigslist.net;

import java.util.ArrayList;

import com.lorvitix.craigslist.state.Item;
import com.lorvitix.craigslist.text.RegexScanner;

public final class PostingPage extends PageFetcher
{

	public Item posting;
	
	/**
	 * Matches ten digits grouped 3-3-4, with optional parentheses around the first group and an
	 * optional space, dash or dot between groups; for example, (555) 123-4567 or 555.123.4567.
	 */
	private String phonePattern = "(\\(?\\d\\d\\d\\)?[ -\\.]?\\d\\d\\d[ -\\.]?\\d{4})";
	private String imageTableMarker = "<table summary=\"craigslist hosted images\">";
	private String imageTableEnd = null;
	/**
	 * The image table is split on each "<td", so every cell yields at most one image URL, taken
	 * from its img src.
	 */
	private String imageSep = "<td";
	private String imagePattern = "<img src=\"([^\"]*)\"";
	
	public boolean refreshList = false;

	public PostingPage(String url) {
		super(url);
	}

	public final void parsePosting(Item posting) {
		if (fetch() == null) {
			return;
		}
		String content = fetch();
		//get body
		String body = RegexScanner.substringBetween(content, "<div id=\"userbody\">", "<!-- START CLTAGS -->");
		if (body == null) {
			body = RegexScanner.extractGroup(content, "<h2>([^<]+)<");
		}
        if (body == null) {
            body = "This posting has expired";
        }
		posting.description = body;
		content = fetch();
		//get date
		String datePattern = "Date:([^<]*)<br>";
		posting.time = RegexScanner.extractGroup(content, datePattern);
		//find images
		content = fetch();
		String imageTable = RegexScanner.substringBetween(content,imageTableMarker, imageTableEnd);
		String[] cells = imageTable.split(imageSep);
		ArrayList images = new ArrayList();
		for (String cell : cells) {
			String imageUrl = RegexScanner.extractGroup(cell, imagePattern);
			if (imageUrl != null) {
				images.add(imageUrl);
			}
		}
		posting.imageUrls = images;
		//find reply to
		content = fetch();
		String pat1 = "Reply to: <a[^>]*>([^<]*)</a>";
		// The reply address is the link text. If there is none, the reply form's action is
		// prefixed with the http scheme and host taken from url.
		String replyTo = RegexScanner.extractGroup(content, pat1);
		if (replyTo == null) {		
			String pat2 = "<form id=\"reply\" action=\"([^\"]*)\"";
			replyTo = RegexScanner.extractGroup(content, pat2);
			if (replyTo != null) {
				String base = RegexScanner.extractGroup(url, "(http://[^/]*)/");
				replyTo = base + replyTo;
			}
		}
		posting.email = replyTo;
		//find phone numbers
		body = RegexScanner.substringBetween(fetch(), "<div id=\"userbody\">", "<!-- END CLTAGS -->");
		posting.phone = RegexScanner.extractGroup(body, phonePattern);
	}
}
