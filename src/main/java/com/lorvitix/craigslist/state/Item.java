/*
 * Mutable holder for one posting. Every field starts null and is filled by whoever parses the
 * pages.
 */
package com.lorvitix.craigslist.state;

import java.util.ArrayList;

/**
 * One posting: the search results fill the list fields, its posting page the rest. email holds
 * the reply-to found there, an address or the reply page's URL.
 */
public final class Item {
    public String title = null;
    public String price = null;
    public String location = null;
    public String area = null;
    public String category = null;
    public String url = null;
    public String time = null;
    public String description = null;
    /**
     * A raw ArrayList, so the element type is not checked when entries are added.
     */
    public ArrayList imageUrls = null;
    public String bodyImageUrl = null;
    public String phone = null;
    public String email = null;
    public String replyUrl = null;
    public String extraInfo = null;
}
