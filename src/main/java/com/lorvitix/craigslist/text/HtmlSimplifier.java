/*
 * Reduces an HTML fragment to text that keeps only img, a and b tags plus line breaks. Kept tags
 * are hidden behind bracket markers while every other tag becomes a space, and then they are
 * restored.
 */
package com.lorvitix.craigslist.text;

public final class HtmlSimplifier {
    // Both arrays are null-terminated; the loops below stop at the null entry.
    private static String[] blockPatterns = new String[]{"</table>",
        "</tr>", "<p [^>]*>", "</p>", "<hr[^>]*>", "<br[^>]*>", null};
    private static String[] keptTags = new String[]{"img", "a", "b", null};

    /**
     * Strips all tags except the kept ones and turns block-level tags into
     * line breaks.
     */
    public static String simplify(String html) {
        String result = html;
        for (int x = 0; blockPatterns[x] != null; x++) {
            // Each block-level tag becomes one marker character, and each marker later becomes a
            // br tag.
            result = result.replaceAll("(?i)" + blockPatterns[x], "░");
        }
        for (int x = 0; keptTags[x] != null; x++) {
            result = result.replaceAll("(?i)<(/?+" + keptTags[x] + "\\b[^>]*)>", "【$1】");
        }
        result = result.replaceAll("<[^>]*>", " ");
        // Runs of three or more markers collapse to two, so no more than two line breaks appear in
        // a row.
        result = ((result.replaceAll("░{3,}", "░░")).replaceAll("░",
            "<br />"));
        for (int x = 0; keptTags[x] != null; x++) {
            result = result.replaceAll("(?i)【(/?" + keptTags[x] +
                    "[^】]*)】","<$1>");
        }
        return result;
    }
}
