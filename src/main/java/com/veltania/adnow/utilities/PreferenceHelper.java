/*
 * Reads and writes typed values in the app-wide preference file that preferences() looks up on
 * every call. Strings, booleans and string sets remove the key when given null, while ints and
 * longs fall back to 0 when the key is absent. Objects and lists are turned into JSON text by
 * Helper and then stored through the string path. The package-private overloads take the store as
 * a parameter, so UserPreferenceHelper follows the same null and copy rules. Every write uses
 * apply(), which changes the in-memory store at once and writes to disk later.
 */
package com.veltania.adnow.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.veltania.adnow.entities.EntityToJson;

import org.json.JSONException;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's settings store (the default shared preferences). Saving null removes the key;
 * objects and lists are kept as their JSON text.
 */
public final class PreferenceHelper {

    private PreferenceHelper() {
    }

    /**
     * The file name is the package name plus "_preferences", so every caller that opens that name
     * shares this store. Helper.getContext() must already return a usable context.
     */
    private static SharedPreferences preferences() {
        Context context = Helper.getContext();
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static String loadString(String key) {
        return loadString(preferences(), key);
    }

    public static void saveString(String key, String value) {
        saveString(preferences(), key, value);
    }

    /** Null when the key is absent. */
    public static Boolean loadBoolean(String key) {
        SharedPreferences preferences = preferences();
        // contains() runs first so that an absent key gives null. The false passed to getBoolean
        // is never used, because the key is known to be there.
        return preferences.contains(key) ? preferences.getBoolean(key, false) : null;
    }

    public static void saveBoolean(String key, Boolean value) {
        // Null removes the key rather than storing false, so a later loadBoolean returns null
        // again.
        SharedPreferences.Editor editor = preferences().edit();
        (value == null ? editor.remove(key) : editor.putBoolean(key, value)).apply();
    }

    /** 0 when the key is absent. */
    public static int loadInt(String key) {
        // A stored 0 and an absent key both come back as 0.
        return preferences().getInt(key, 0);
    }

    public static void saveInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    /** 0 when the key is absent. */
    public static long loadLong(String key) {
        return preferences().getLong(key, 0);
    }

    public static void saveLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    public static Set<String> loadStringSet(String key) {
        return loadStringSet(preferences(), key);
    }

    public static void saveStringSet(String key, Set<String> value) {
        saveStringSet(preferences(), key, value);
    }

    public static <T> T loadObject(String key, Class<T> type) throws IOException {
        return Helper.getObject(loadString(key), type);
    }

    public static void saveObject(String key, EntityToJson value) throws JSONException {
        // Whatever text Helper.getJsonString returns goes through saveString, so a null text
        // removes the key instead of storing it.
        saveString(key, Helper.getJsonString(value));
    }

    /** The stored list as an ArrayList; null when absent. */
    public static <T> List<T> loadList(String key, Class<T> type) throws IOException {
        return Helper.getList(loadString(key), type);
    }

    public static void saveList(String key, List<?> value) throws JSONException {
        saveString(key, Helper.getJsonString(value));
    }

    // Shared with UserPreferenceHelper, which keeps its own store.

    static String loadString(SharedPreferences preferences, String key) {
        return preferences.getString(key, null);
    }

    static void saveString(SharedPreferences preferences, String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        (value == null ? editor.remove(key) : editor.putString(key, value)).apply();
    }

    /** A copy: the set a store hands out must not be changed. */
    static Set<String> loadStringSet(SharedPreferences preferences, String key) {
        Set<String> value = preferences.getStringSet(key, null);
        return value == null ? null : new HashSet<>(value);
    }

    static void saveStringSet(SharedPreferences preferences, String key, Set<String> value) {
        SharedPreferences.Editor editor = preferences.edit();
        (value == null ? editor.remove(key) : editor.putStringSet(key, new HashSet<>(value))).apply();
    }
}
