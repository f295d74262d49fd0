package com.lorvitix.craigslist.state;

public final class Listing {
    public boolean selected = false;
    public String label = null;
    public String text = null;
    public String link = null;
}
