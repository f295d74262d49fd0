package com.lorvitix.craigslist.state;

public final class PostingDetails {
    public String title = null;
    public String url = null;
    public String description = null;
}
