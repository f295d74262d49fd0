/*
 * Four stages of the post-compose flow, listed in order.
 */
package com.lorvitix.craigslist.activity;

enum PostComposeStep {
    INITIAL, SUBMIT, CONFIRM, VALID
}
