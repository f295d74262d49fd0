/*
 * Lists the GET and POST request methods as enum constants.
 */
package com.lorvitix.craigslist.net;

enum HttpMethod
{
	GET,
	POST;
}
