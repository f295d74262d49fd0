package com.lorvitix.craigslist.activity;

/**
 * Specifies the possible modes in the search action
 */
enum SearchMode {
	/** uses search */
	SEARCH,
	/** uses a favorite */
	FAVORITE
}
