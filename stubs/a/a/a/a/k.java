// Stand-in for an obfuscated HTML text helper (not its code): unescapes HTML entities, handing on
// to Apache Commons Text.
package a.a.a.a;

import org.apache.commons.text.StringEscapeUtils;

public final class k {

	/** "&amp;" becomes "&", "&#39;" becomes "'"; null stays null. */
	public static String a(String text) {
		return StringEscapeUtils.unescapeHtml4(text);
	}
}
