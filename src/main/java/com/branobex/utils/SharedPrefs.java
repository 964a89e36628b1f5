/*
 * Wraps one private SharedPreferences file holding the app's string values; every instance reads
 * and writes the same file.
 */
package com.branobex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's saved values (sign-in, cart count, token), kept as strings in one preference file.
 */
public class SharedPrefs {
    private static final String PREFS_NAME = "branobex_prefs";
    private final SharedPreferences prefs;

    public SharedPrefs(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void savePreferences(Context context, String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after sees the value.
        prefs.edit().putString(key, value).apply();
    }

    public String readPreferences(Context context, String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void clearPrefsValue() {
        // Removes every key, the saved session and token included.
        prefs.edit().clear().apply();
    }
}
