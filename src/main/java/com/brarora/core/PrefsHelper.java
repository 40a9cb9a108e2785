/*
 * String key-value store in a private SharedPreferences file named after the app name resource.
 * Every method reloads the handle through refreshPrefs before use, and writers set it back to null
 * afterwards, so no method relies on a handle left by another. Writes use apply, which updates
 * memory at once and disk in the background.
 */
package com.brarora.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.brarora.R;
import com.brarora.BraroraLifeApp;

import java.util.HashMap;
import java.util.Map;

public class PrefsHelper {

    private static SharedPreferences prefs = null;
    private static BraroraLifeApp app = BraroraLifeApp.getInstance();

    public static Boolean contains(String key) {
        Map<String, String> map = new HashMap<String, String>();
        refreshPrefs();
        // Copies every entry into a String map before the key check, so each stored value must be
        // a String.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            map.put(entry.getKey(), (String) entry.getValue());
        }
        return map.containsKey(key);
    }

    public static void clear() {
        refreshPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
        prefs = null;
    }

    public static void put(String key, String value) {
        refreshPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
        prefs = null;
    }

    public static String get(String key) {
        Map<String, String> map = new HashMap<String, String>();
        refreshPrefs();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            map.put(entry.getKey(), (String) entry.getValue());
        }
        return map.get(key);
    }

    private static void refreshPrefs() {
        prefs = app.getSharedPreferences(app.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
    }
}
