/*
 * Plain mutable record of a listing's label, section, link and selection flag.
 */
package com.lorvitix.craigslist.state;

public final class Listing {
    public boolean selected = false;
    public String label = null;
    public String section = null;
    public String link = null;
}
