/*
 * Selects how PageFetcher.post writes a form body: separate multipart parts or one URL-encoded
 * string.
 */
package com.lorvitix.craigslist.net;

public enum FormEncoding
{
	MULTIPART,
	URL_ENCODED;
}
