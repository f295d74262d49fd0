/*
 * Plain holder of an option's title, value and name, all null until set.
 */
package com.lorvitix.craigslist.state;

public final class FormOption {
    public String title = null;
    public String value = null;
    public String name = null;
}
