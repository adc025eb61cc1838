package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Static access to the app's default shared preferences: the settings, and the document-tree
 * uris stored under each access path's prefUriName.
 */
public class AccessPathPrefs {

    /**
     * Fetched on every call; nothing is cached in this class.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key) {
        // An absent key reads as false.
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        // apply updates the in-memory values at once, so a following read in this process sees
        // them. The disk write happens later.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        putIntSync(context, key, value, false);
    }

    /**
     * commit true writes before returning; false writes in the background.
     */
    public static void putIntSync(Context context, String key, int value, boolean commit) {
        SharedPreferences.Editor editor = prefs(context).edit().putInt(key, value);
        if (commit) {
            // commit blocks until the value is on disk. Use it where the value must be stored
            // before the caller goes on.
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    /**
     * A null uri stores null, which removes the key.
     */
    public static void save(Context context, String key, Uri uri) {
        prefs(context).edit().putString(key, uri == null ? null : uri.toString()).apply();
    }

    /**
     * The tree uri saved under key, or null when none is stored.
     */
    public static Uri getTreeUri(Context context, String key) {
        String value = prefs(context).getString(key, null);
        return value == null ? null : Uri.parse(value);
    }

    /**
     * Never null; an absent key gives an empty set.
     */
    public static Set<String> getStringSet(Context context, String key) {
        // The set returned for a stored key must not be modified. Copy it before editing and
        // storing it again.
        return prefs(context).getStringSet(key, new HashSet<>());
    }

    public static void putStringSet(Context context, String key, Set<String> values, boolean commit) {
        SharedPreferences.Editor editor = prefs(context).edit().putStringSet(key, values);
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
