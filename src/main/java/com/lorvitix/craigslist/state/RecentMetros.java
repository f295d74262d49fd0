/*
 * Keeps up to four recently used Metro entries in the default shared preferences, most recent
 * first. Each entry is stored as four string preferences, named by a field prefix followed by the
 * slot index 0 to 3. addRecent reads the list through loadRecent, moves or inserts the new entry
 * at the front, and then writes every slot back.
 */
package com.lorvitix.craigslist.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;

public final class RecentMetros {
    /**
     * Builds a preference name from the prefix and slot, for example RECENT_METRO_NAME plus 2
     * gives RECENT_METRO_NAME2.
     */
    private static String recentKey(String prefix, int x) {
        return new StringBuilder().append(prefix).append(x).toString();
    }

    public static ArrayList loadRecent(Context context) {
        ArrayList recents = new ArrayList();
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);
        for (int x = 0; x < 4; x++) {
            Metro metro = new Metro();
            metro.name = prefs.getString(recentKey("RECENT_METRO_NAME", x),
                null);
            metro.url = prefs.getString(recentKey("RECENT_METRO_URL", x),
                null);
            metro.state = prefs.getString(recentKey("RECENT_METRO_STATE", x),
                null);
            metro.region = prefs.getString(recentKey("RECENT_METRO_REGION", x),
                null);
            // Stops at the first slot with any field missing, so later slots are ignored even if
            // they are filled. An empty preference file gives an empty list.
            if (metro.name == null || metro.url == null ||
                metro.state == null || metro.region == null) {
                break;
            } else {
                recents.add(metro);
            }
        }
        return recents;
    }

    public static void addRecent(Context context, Metro recent) {
        ArrayList recents = loadRecent(context);
        int removeIndex = -1, x = 0;
        for (Iterator i = recents.iterator(); i.hasNext(); x++) {
            Metro current = (Metro) i.next();
            // Matches on name only. An existing entry with the same name is dropped even if its
            // url, state or region differ.
            if (current.name.compareTo(recent.name) == 0) {
                removeIndex = x;
                break;
            }
        }
        if (removeIndex >= 0) {
            recents.remove(removeIndex);
        } else if (recents.size() >= 4) {
            recents.remove(3);
        }
        recents.add(0, recent);
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        x = 0;
        // The list written here is never shorter than the stored one, so every slot that was
        // filled before is overwritten.
        for (Iterator i = recents.iterator(); i.hasNext(); x++) {
            Metro current = (Metro) i.next();
            editor.putString(recentKey("RECENT_METRO_NAME", x), current.name);
            editor.putString(recentKey("RECENT_METRO_URL", x), current.url);
            editor.putString(recentKey("RECENT_METRO_STATE", x),
                current.state);
            editor.putString(recentKey("RECENT_METRO_REGION", x),
              current.region);
        }
        // commit writes the changes synchronously before returning.
        editor.commit();
    }
}
