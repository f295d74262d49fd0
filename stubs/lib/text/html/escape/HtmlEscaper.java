// Stand-in for a third-party HTML escaping helper (not its code): unescapes HTML entities, handing
// on to Apache Commons Text.
package lib.text.html.escape;

import org.apache.commons.text.StringEscapeUtils;

public final class HtmlEscaper {

	/** "&amp;" becomes "&", "&#39;" becomes "'"; null stays null. */
	public static String unescapeHtml(String text) {
		return StringEscapeUtils.unescapeHtml4(text);
	}
}
