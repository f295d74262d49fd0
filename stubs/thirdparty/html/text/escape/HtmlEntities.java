// Stand-in for a third-party HTML entity helper (not its code): unescapes HTML entities, handing on
// to Apache Commons Text.
package thirdparty.html.text.escape;

import org.apache.commons.text.StringEscapeUtils;

public final class HtmlEntities {

	/** "&amp;" becomes "&", "&#39;" becomes "'"; null stays null. */
	public static String decode(String text) {
		return StringEscapeUtils.unescapeHtml4(text);
	}
}
