// Stand-in for a third-party text helper (not its code): collapses runs of white space.
package thirdparty.html.text.escape;

public final class TextCleaner {

	/** Each run of white space becomes one space; nothing is trimmed; null stays null. */
	public static String clean(String text) {
		return text == null ? null : text.replaceAll("\\s+", " ");
	}
}
