/*
 * Enumerates post-flow page kinds, from main page through confirmation and terms, plus an unknown
 * fallback.
 */
package com.lorvitix.craigslist.net;

public enum PostPageType {
    POST_PAGE_MAIN,
    POST_PAGE_SECTION,
    POST_PAGE_CATEGORY,
    POST_PAGE_SUBURB,
    POST_PAGE_AREA,
    POST_PAGE_COMPOSE,
    POST_PAGE_VERIFICATION,
    POST_PAGE_PHONE_VERIFICATION,
    POST_PAGE_CONFIRM,
    POST_PAGE_TERM_OF_USE,
    POST_PAGE_UNKNOWN;
}
