// Stand-in for an obfuscated text helper (not its code): capitalises each word, handing on to
// Apache Commons Text.
package a.a.a.a;

import org.apache.commons.text.WordUtils;

public final class c {

	/** "for sale" becomes "For Sale"; the other letters are kept; null stays null. */
	public static String a(String text) {
		return WordUtils.capitalize(text);
	}
}
