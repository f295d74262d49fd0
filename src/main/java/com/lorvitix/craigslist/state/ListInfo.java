/*
 * Plain data holder passed between screens. All strings start null and both flags start false, so
 * a reader must handle every field being unset.
 */
package com.lorvitix.craigslist.state;

/**
 * What SearchActivity hands ItemListActivity for one search or browse: the saved location and
 * category, and with filtering the query and the search settings as request fragments.
 */
public final class ListInfo {
    public String locationName = null;
    public String locationUrl = null;
    public String categoryName = null;
    public String categoryUrl = null;
    public boolean filtered = false;
    public String query = null;
    public String priceMax = null;
    public String priceMin = null;
    public boolean hasImage = false;
    public String searchScope = null;
    public String sortOrder = null;
}
