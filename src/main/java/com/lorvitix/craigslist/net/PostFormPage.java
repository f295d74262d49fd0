/*
 * Reads the pages of a multi-step posting form and extracts what the next step needs: the page
 * kind, radio choices, a hidden field or all form inputs, the form action, the posting link and an
 * iframe source. Every reader calls the inherited fetch(), so they all parse one cached page until
 * loadUrl() clears the cache, points at a new url and starts a PageLoadTask. Several readers
 * return null or POST_PAGE_UNKNOWN when the page can't be fetched.
 */
package com.lorvitix.craigslist.net;

import java.util.ArrayList;

import com.lorvitix.craigslist.state.KeyValue;
import com.lorvitix.craigslist.state.FormOption;
import com.lorvitix.craigslist.text.RegexScanner;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public final class PostFormPage extends PageFetcher {

	/**
	 * Holds the task most recently started by loadUrl.
	 */
	private PageLoadTask task = null;	
	/**
	 * [^<]* means src must appear before any other tag starts after the iframe tag opens.
	 */
	private static String iframePattern = "<iframe[^<]*src=\"([^\"]*)\"";
	
	public PostFormPage() {
		super(null);
	}
	
	/**
	 * A "bypass this step" option comes first. name holds the input name and value holds its
	 * value.
	 */
	public final ArrayList getRadioOptions()
	{
		ArrayList options = new ArrayList();
		String content = fetch();
		
		if (content != null && content.indexOf("bypass this step") >= 0) {
			FormOption details = new FormOption();
			RegexScanner scInput = new RegexScanner(content,"<input type=\"radio\" name=\"([^\"]*)\" value=\"([^\"]*)\"[^>]*><big>bypass this step</big>", null, null);
			if (scInput.find()) {
				details.title = "Bypass this step";
				details.name = scInput.group(1);
				details.value = scInput.group(2);
				options.add(details);
			}
		}

		// The label is the text after the input tag up to the next "<". The loop stops at the
		// first match that has a missing group.
		RegexScanner scInput = new RegexScanner(content,"<input type=\"radio\" name=\"([^\"]*)\" value=\"([^\"]*)\"[^>]*>([^<]*)", null, null);
		while (scInput.find()) {
			String name = scInput.group(1);
			String value = scInput.group(2);
			String label = scInput.group(3);	
			if (name == null || value == null || label == null) {
				// done
				break;
			}
			FormOption details = new FormOption();
			// Runs of whitespace become single spaces, then entities are decoded; for example "
			// For &amp;\n sale " becomes "For & sale".
			label = StringUtils.normalizeSpace(label);
			label = StringEscapeUtils.unescapeHtml4(label).trim();
			details.title = label;
			details.name = name;
			details.value = value;
			options.add(details);
		}
		return options;
	}

	/**
	 * Clearing content first makes the task fetch the new url instead of returning the previous
	 * page from the cache.
	 */
	public final void loadUrl(String url, TaskListener l) {
		this.content = null;
		this.url = url;
		task = new PageLoadTask();
		task.setListener(l);
		task.execute(this);
	}
	
	public final KeyValue getHiddenField() {
		String content = fetch();
		if (content == null) {
			return null;
		}
		content = content.replaceAll("[\r\n]", "");
		// The name must be at least 20 characters long, so shorter hidden inputs are skipped. The
		// attributes must appear in exactly this order and spacing, with no others in between.
		String PATTERN = "<input type=\"hidden\" name=\"([^\"]{20,})\" value=\"([^\"]*)\">";
		RegexScanner scanner = new RegexScanner(content, PATTERN, null, null);
		if (scanner.find()) {
			String keyPart2 = scanner.group(1);
			String valPart2 = scanner.group(2);
			if (keyPart2 != null && valPart2 != null) {
				return new KeyValue(keyPart2, valPart2);
			}
		}
		return null;
	}
	
	public final String getFormAction()
	{
		String pattern = "action=\"([^\"]*)\"";
		String content = fetch();
		if (content == null) {
			return null;
		}
		String action = RegexScanner.extractGroup(content, pattern);
		// A relative action is prefixed with the posting host; null when the page or its action
		// attribute is missing.
		if (action != null && action.indexOf("http://") < 0 && action.indexOf("https://") < 0) {
			String base = "https://post.craigslist.org";
			action = base + action;
		}
		return action;
	}
	
	public final String getPostLink()
	{
		// Needs exactly this list-item markup and returns the href as written, which may be
		// relative.
		String pattern = "<li><a href=\"([^\"]*)\">post to classifieds</a>";
		String content = fetch();
		if (content != null) {
			return RegexScanner.extractGroup(content, pattern);
		}
		return null;
	}
	
	/**
	 * Phrases are checked in order and the first one found wins, so a page containing both "Please
	 * choose a category:" and "Posting Description:" is classed as CATEGORY. Three different
	 * phrases lead to PHONE_VERIFICATION.
	 */
	public final PostPageType getPageType() {
		String html = fetch();
		if (html == null) {
			return PostPageType.POST_PAGE_UNKNOWN;
		}
		if (html.indexOf("What type of posting is this:") >= 0) {
			return PostPageType.POST_PAGE_SECTION;
		}
		if (html.indexOf("Please choose a category:") >= 0) {
			return PostPageType.POST_PAGE_CATEGORY;
		}
		if (html.indexOf("Posting Description:") >= 0) {
			return PostPageType.POST_PAGE_COMPOSE;
		}
		if (html.indexOf("choose the area nearest you") >= 0) {
			return PostPageType.POST_PAGE_SUBURB;
		}
		if (html.indexOf("Telephone Account Verification") >= 0 || html.indexOf("Phone verified") >= 0) {
			return PostPageType.POST_PAGE_PHONE_VERIFICATION;
		}
		if (html.indexOf("To finalize your post") >= 0) {
			return PostPageType.POST_PAGE_VERIFICATION;
		}
		if (html.indexOf("Please review and confirm") >= 0) {
			return PostPageType.POST_PAGE_CONFIRM;
		}
		if (html.indexOf("MODIFICATIONS TO THIS AGREEMENT") >= 0) {
			return PostPageType.POST_PAGE_TERM_OF_USE;
		}
		if (html.indexOf("You need to have a") >= 0) {
			return PostPageType.POST_PAGE_PHONE_VERIFICATION;
		}
		if (html.indexOf("needs to be authenticated by phone") >= 0) {
			return PostPageType.POST_PAGE_PHONE_VERIFICATION;
		}
		if (html.indexOf("Which of these locations fits best") >= 0) {
			return PostPageType.POST_PAGE_AREA;
		}
		return PostPageType.POST_PAGE_UNKNOWN;
	}
	
	public final ArrayList getFormInputs() {
		String form = fetch();
		ArrayList inputs = new ArrayList();
		// The scan is limited to the text between the <form and </form> markers. Names and values
		// are kept as raw attribute text, with entities not decoded.
		RegexScanner scanner = new RegexScanner(form, "<input[^>]*name=\"([^>]*)\"[^>]*value=\"([^>]*)\"", "<form", "</form>");
		while (scanner.find()) {
			String name = scanner.group(1);
			String value = scanner.group(2);
			if (name == null || value == null) {
				break;
			}
			inputs.add(new KeyValue(name, value));
		}
		return inputs;
	}
	
	public final String getIframeSrc() {
		String content = fetch();
		return RegexScanner.extractGroup(content, iframePattern);
	}
	
}
