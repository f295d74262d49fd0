/*
 * Wraps a regular expression over the slice of text that lies between two marker strings, and
 * offers a helper for single-group extraction. Callers walk the matches by calling find and then
 * group, in that order, repeatedly.
 */
package com.lorvitix.craigslist.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexScanner {
    private Matcher matcher = null;

    public RegexScanner(String input, String pattern, String start,
        String end) {
        input = substringBetween(input, start, end);
        Pattern compiled = Pattern.compile(pattern);
        matcher = compiled.matcher(input);
    }

    /**
     * Returns group 1 of the first match, or null if nothing matches; the pattern needs at least
     * one capturing group.
     */
    public static String extractGroup(String input, String pattern) {
        Pattern compiled = Pattern.compile(pattern);
        Matcher internalMatcher = compiled.matcher(input);
        if (internalMatcher.find()) {
            return internalMatcher.group(1);
        } else {
            return null;
        }
    }

    /**
     * Returns the text from the first start marker up to the first end marker after it, with the
     * start marker included and the end marker excluded. A null or absent marker falls back to the
     * string's start or end. For example, input "xaby" with start "a" and end "y" gives "ab".
     */
    public static String substringBetween(String input, String start,
        String end) {
        int startIndex = 0;
        if (start != null) {
            startIndex = input.indexOf(start, 0);
        }
        if (startIndex < 0) {
            startIndex = 0;
        }

        int endIndex = -1;
        if (end != null) {
            endIndex = input.indexOf(end, startIndex);
        }
        if (endIndex < 0) {
            endIndex = input.length();
        }
        if (endIndex < 0) {
            endIndex = 0;
        }
        return input.substring(startIndex, endIndex);
    }

    public String group(int n) {
        return matcher.group(n);
    }

    public boolean find() {
        return matcher.find();
    }
}
