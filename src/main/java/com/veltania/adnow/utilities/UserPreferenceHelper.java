/*
 * Offers the same load and save calls as PreferenceHelper, but every call runs against the "_user"
 * store. String and string-set calls hand that store to PreferenceHelper's package-private
 * overloads. Object and list calls convert through Helper's JSON methods and then use this class's
 * own string calls. As a result, null removes a key and sets are copied exactly as in the app-wide
 * store.
 */
package com.veltania.adnow.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.veltania.adnow.entities.EntityToJson;

import org.json.JSONException;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * The user's own data (account, device, favourites, vehicles...), in a store of its own beside
 * PreferenceHelper's. Saving null removes the key; objects and lists are kept as JSON text.
 */
public final class UserPreferenceHelper {

    private UserPreferenceHelper() {
    }

    private static SharedPreferences preferences() {
        Context context = Helper.getContext();
        // This file name differs from the "_preferences" one, so the same key can hold different
        // values in the two stores without clashing.
        return context.getSharedPreferences(context.getPackageName() + "_user", Context.MODE_PRIVATE);
    }

    public static String loadString(String key) {
        return PreferenceHelper.loadString(preferences(), key);
    }

    public static void saveString(String key, String value) {
        PreferenceHelper.saveString(preferences(), key, value);
    }

    public static Set<String> loadStringSet(String key) {
        return PreferenceHelper.loadStringSet(preferences(), key);
    }

    public static void saveStringSet(String key, Set<String> value) {
        PreferenceHelper.saveStringSet(preferences(), key, value);
    }

    public static <T> T loadObject(String key, Class<T> type) throws IOException {
        return Helper.getObject(loadString(key), type);
    }

    public static void saveObject(String key, EntityToJson value) throws JSONException {
        saveString(key, Helper.getJsonString(value));
    }

    /** The stored list as an ArrayList; null when absent. */
    public static <T> List<T> loadList(String key, Class<T> type) throws IOException {
        return Helper.getList(loadString(key), type);
    }

    public static void saveList(String key, List<?> value) throws JSONException {
        saveString(key, Helper.getJsonString(value));
    }
}
