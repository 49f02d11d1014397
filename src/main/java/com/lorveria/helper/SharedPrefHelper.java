/*
 * Typed read and write helpers over one preferences file. Store methods write a single key and,
 * for ints, longs, booleans and strings, log the key and value through internal logging; get
 * methods catch read errors and turn a missing key, a wrong stored type or unreadable JSON into a
 * fallback value (0, false, "", an empty JSON value, null or an empty list). Objects and lists
 * round-trip as Gson JSON strings, so a key must be read back with the same type it was written
 * with.
 */
package com.lorveria.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All reads and writes use the private "LorveRiaPreferences" file except
 * containsDefaultKey, which, like ConsentsListUtils.isStackEnabled, reads the default preferences.
 * A key written here is not seen there. Writes use apply(): they are visible to readers at once
 * and saved to disk in the background.
 */
public class SharedPrefHelper {
    /**
     * Key comes before context here, as in getString, storeString and getList, unlike the other
     * methods.
     */
    public static boolean containsKey(String key, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("LorveRiaPreferences", Context.MODE_PRIVATE);
        return sharedPreferences.contains(key);
    }

    public static void storeBoolean(Context context, String key, boolean value) {
        SharedPreferences sharedPref = context.getSharedPreferences("LorveRiaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.apply();

        LogManager.logIfInternalEnabled("SharedPrefHelper", "Store bool : " + value + " key : " + key, LogManager.Level.VERBOSE);
    }

    public static int getInt(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences("LorveRiaPreferences", Context.MODE_PRIVATE);
        int intValue = 0;

        // Checking contains first keeps a missing key at 0 without calling getInt; a key stored
        // with another type, such as a long from storeLong, makes getInt throw ClassCastException,
        // which is caught and also yields 0.
        if (sharedPref.contains(key)) {
            try {
                intValue = sharedPref.getInt(key, 0);
            } catch (Exception e) {
                // LogManager.error prints only when logsEnabled is set, so this failure can pass
                // without any log line.
                LogManager.error("SharedPrefHelper", "Couldn't retrieveInt: " + e);
            }
        }

        return intValue;
    }

    @NonNull
    public static JSONArray getJSONArray(Context context, String key) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("LorveRiaPreferences", Context.MODE_PRIVATE);
            // A missing key and a stored empty string both give "" and so an empty array; text
            // that is not a JSON array is caught and logged, also giving an empty array, so every
            // path returns a non-null array.
            String jsonString = sharedPref.getString(key, "");
            if (!jsonString.isEmpty()) {
                return new JSONArray(jsonString);
            }
        } catch (Exception e) {
            LogManager.error("SharedPrefHelper", "Couldn't retrieveJSONArray: " + e);
        }
        return new JSONArray();
    }

    public static JSONObject getJSONObject(Context context, String key) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("LorveRiaPreferences", Context.MODE_PRIVATE);
            // Same fallbacks as getJSONArray: missing, empty or unparsable values return a new
            // empty JSONObject, never null.
            String jsonString = sharedPref.getString(key, "");
            if (!jsonString.isEmpty()) {
                return new JSONObject(jsonString);
            }
        } catch (Exception e) {
            LogManager.error("SharedPrefHelper", "Couldn't retrieveJSONObject: " + e);
        }
        return new JSONObject();
    }

    public static long getLong(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences("LorveRiaPreferences", Context.MODE_PRIVATE);
        long longValue = 0L;

        // As in getInt, an int stored under this key is not widened: getLong throws and 0 is
        // returned.
        if (sharedPref.contains(key)) {
            try {
                longValue = sharedPref.getLong(key, 0L);
            } catch (Exception e) {
                LogManager.error("SharedPrefHelper", "Couldn't retrieveLong: " + e);
            }
        }
        return longValue;
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences sharedPref = context.getSharedPreferences("LorveRiaPreferences", Context.MODE_PRIVATE);
        // The caller's default doubles as the result, so a missing key or a wrong type returns it
        // unchanged; a string stored under the key with default true gives true.
        if (sharedPref.contains(key)) {
            try {
                defaultValue = sharedPref.getBoolean(key, defaultValue);
            } catch (Exception e) {
                LogManager.error("SharedPrefHelper", "Couldn't retrieveBool: " + e);
            }
        }
        return defaultValue;
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static void storeInt(Context context, String key, int value) {
        SharedPreferences sharedPref = context.getSharedPreferences("LorveRiaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.apply();

        LogManager.logIfInternalEnabled("SharedPrefHelper", "Store int : " + value + " key : " + key, LogManager.Level.VERBOSE);
    }

    @Nullable
    public static String getString(String key, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("LorveRiaPreferences", Context.MODE_PRIVATE);
        // A missing key or a value of another type gives the empty string.
        String returnString = "";
        if (sharedPref.contains(key)) {
            try {
                returnString = sharedPref.getString(key, "");
            } catch (Exception e) {
                LogManager.error("SharedPrefHelper", "Couldn't retrieveString: " + e);
            }
        }
        return returnString;
    }


    /**
     * We're using SharedPreferences as lightweight database to store Strings
     */
    public static void storeString(String key, String value, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("LorveRiaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.apply();

        LogManager.logIfInternalEnabled("SharedPrefHelper", "Store String : " + value + " key : " + key, LogManager.Level.VERBOSE);
    }

    /**
     * Method used to store an object as json
     *
     * @param context SDK context
     * @param key     Object key to store
     * @param value   Object to store
     */
    public static void storeObjectAsJson(Context context, String key, Object value) {
        // serializeSpecialFloatingPointValues lets NaN and infinite float or double fields be
        // written as NaN or Infinity instead of making toJson throw. Unlike the other store
        // methods this one writes no log line.
        Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
        SharedPreferences sharedPref = context.getSharedPreferences("LorveRiaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, gson.toJson(value));
        editor.apply();
    }

    /**
     * We're using SharedPreferences as lightweight database to store Longs
     */
    public static void storeLong(Context context, String key, long value) {
        SharedPreferences sharedPref = context.getSharedPreferences("LorveRiaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(key, value);
        editor.apply();

        LogManager.logIfInternalEnabled("SharedPrefHelper", "Store long : " + value + " key : " + key, LogManager.Level.VERBOSE);
    }

    /**
     * Retrieve an object stored as json
     */
    @Nullable
    public static <T> T getObject(Context context, String key, Class<T> castedClass) {
        T result;
        try {
            // A missing key yields "", for which Gson returns null; malformed JSON or JSON that
            // does not fit castedClass is caught and also gives null.
            SharedPreferences sharedPref = context.getSharedPreferences("LorveRiaPreferences", Context.MODE_PRIVATE);
            String json = sharedPref.getString(key, "");
            Gson gson = new Gson();
            result = gson.fromJson(json, castedClass);
        } catch (Exception e) {
            LogManager.error("SharedPrefHelper", "Couldn't retrieveObject: " + e);
            result = null;
        }
        return result;
    }

    public static void storeList(Context context, String key, ArrayList list) {
        // The raw list goes through storeObjectAsJson, so it is saved as a JSON array and read
        // back with getList and an array class such as String[].class.
        storeObjectAsJson(context, key, list);
    }

    /**
     * Retrieve a list stored as json, an empty list if missing or unreadable
     */
    public static <T> ArrayList<T> getList(String key, Class<T[]> castedClass, Context context) {
        ArrayList<T> result;
        Gson gson = new Gson();
        SharedPreferences sharedPref = context.getSharedPreferences("LorveRiaPreferences", Context.MODE_PRIVATE);

        // A missing key, a stored "" (Gson returns null and Arrays.asList then throws) or JSON
        // that does not match castedClass all leave result null, which becomes a new empty list
        // below.
        if (sharedPref.contains(key)) {
            try {
                String json = sharedPref.getString(key, "");
                T[] list = gson.fromJson(json, castedClass);
                List<T> list1 = Arrays.asList(list);
                // Copying into a new ArrayList gives the caller a resizable list; the list from
                // Arrays.asList alone has a fixed size.
                result = new ArrayList<>(list1);
            } catch (Exception e) {
                LogManager.error("SharedPrefHelper", "Couldn't retrieveList: " + e);
                result = null;
            }
        } else {
            result = null;
        }

        if (result == null) {
            result = new ArrayList<>();
        }

        return result;
    }


    public static void storeValue(Context context, String key, Object value) {
        SharedPreferences sharedPref = context.getSharedPreferences("LorveRiaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Any value is stored as its toString() text, so it must not be null, and it reads back
        // only through getString: storeValue(ctx, "n", 42) writes "42", and getInt on "n" then
        // returns 0 because the stored type is String.
        editor.putString(key, value.toString());
        editor.apply();
    }

    public static boolean containsDefaultKey(Context context, String key) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.contains(key);
    }
}
