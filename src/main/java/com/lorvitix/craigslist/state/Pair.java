/*
 * Plain mutable record of two strings, a key and a value, both starting null.
 */
package com.lorvitix.craigslist.state;

public final class Pair {
    public String key = null;
    public String value = null;
}
