/*
 * Plain holder for one metro entry: names, region, URL and a default flag. All strings start null
 * and isDefault starts false.
 */
package com.lorvitix.craigslist.state;

public final class Metro {
    public String name = null;
    public String state = null;
    public String region = null;
    public String url = null;
    public boolean isDefault = false;
}
