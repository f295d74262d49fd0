/*
 * Immutable pairing of a string key with any object value, fixed in the constructor and read
 * through the getters.
 */
package com.lorvitix.craigslist.state;

public final class KeyValue {
    private String key = null;
    private Object value = null;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public final String getKey() {
        return key;
    }

     public final Object getValue() {
         return value;
     }
}
