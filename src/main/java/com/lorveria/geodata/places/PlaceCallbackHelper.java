/*
 * Persists the place-callback manager's state in shared preferences through SharedPrefHelper,
 * under keys made by prefixing each suffix with the class tag. It stores the start flag, the last
 * processed location, the place type and custom id the user is held in, the home/work and custom
 * config lists, and a callback state for each type and transition pair. PlaceCallbackManager
 * writes these entries as fixes change the current place or configs are added. It reads them back
 * in one batch whenever its in-memory last location is null.
 */
package com.lorveria.geodata.places;

import android.content.Context;

import com.lorveria.geodata.model.LocationFix;
import com.lorveria.geodata.places.SPTPlaceCallbackConfig.PlaceTransition;
import com.lorveria.geodata.places.SPTPlaceCallbackConfig.PlaceType;
import com.lorveria.helper.SharedPrefHelper;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

class PlaceCallbackHelper {

    private final static String TAG = "PlaceCallbackHelper";

    private static final String SUFFIX_LAST_LOCATION = "lastLocation";
    private static final String SUFFIX_LAST_LOCATION_FILTER = "lastLocationFilter";
    private static final String SUFFIX_CUSTOM_PLACE_ID = "customPlaceId";
    private static final String SUFFIX_CUSTOM_CONFIG = "customConfiguration";
    private static final String SUFFIX_FILTER_CONFIG = "filteredConfiguration";
    private static final String SUFFIX_START = "shouldStart";
    private static final String SUFFIX_STATE = "SPTPlaceCallbackState";

    /**
     * Stores whether the manager should process incoming locations
     *
     * @param shouldStart should be true if you want incoming locations
     *                    to be processed
     */
    static void setShouldStart(Context context, boolean shouldStart) {
        SharedPrefHelper.storeBoolean(context, TAG + SUFFIX_START,
            shouldStart);
    }

    static boolean shouldStart(Context context){
        // Defaults to true, so incoming locations are processed until setShouldStart(false) has
        // been stored.
        return SharedPrefHelper.getBoolean(context, TAG + SUFFIX_START, true);
    }

    static void saveState(Context context, PlaceState state, PlaceType type, PlaceTransition transition) {
        // The key joins the type and transition strings, so each pair has its own entry. All
        // custom places share the entry for their transition, whatever their id, so one custom
        // place's callback throttles every other custom place.
        String key = TAG + SUFFIX_STATE + type.toString() + transition.toString();
        SharedPrefHelper.storeObjectAsJson(context, key, state);
    }

    static PlaceState getState(Context context, PlaceType type, PlaceTransition transition) {
        String key = TAG + SUFFIX_STATE + type.toString() + transition.toString();
        // The caller replaces a null result with a fresh PlaceState, so a missing entry behaves
        // like a place that never fired.
        return SharedPrefHelper.getObject(context, key, PlaceState.class);
    }

    static void saveLastLocation(Context context, LocationFix location) {
        // Called only after a fix changed the current place, so the stored value is the fix of the
        // last transition rather than the latest fix received.
        SharedPrefHelper.storeObjectAsJson(context, TAG + SUFFIX_LAST_LOCATION, location);
    }

    static LocationFix getLastLocation(Context context) {
        LocationFix location;

        // A null result leaves the manager's lastLocation null, so it reloads every stored value
        // again on its next update.
        location = SharedPrefHelper.getObject(context, TAG + SUFFIX_LAST_LOCATION, LocationFix.class);
        return location;
    }

    static SPTPlaceCallbackConfig.PlaceType getLastLocationFilter(Context context) {
        SPTPlaceCallbackConfig.PlaceType type;
        type = SharedPrefHelper.getObject(context, TAG + SUFFIX_LAST_LOCATION_FILTER, SPTPlaceCallbackConfig.PlaceType.class);
        // With nothing stored, the user counts as being in no place.
        if (type == null) {
            type = SPTPlaceCallbackConfig.PlaceType.NONE;
        }
        return type;
    }

    static void saveLastLocationFilter(Context context, SPTPlaceCallbackConfig.PlaceType type) {
        SharedPrefHelper.storeObjectAsJson(context, TAG + SUFFIX_LAST_LOCATION_FILTER, type);
    }

    static int getCustomPlaceId(Context context) {
        // The value is written as 0 when the user leaves every place, through
        // setCurrentPlace(NONE, 0).
        return SharedPrefHelper.getInt(context, TAG + SUFFIX_CUSTOM_PLACE_ID);
    }

    static void saveCustomPlaceId(Context context, int customPlaceId) {
        SharedPrefHelper.storeInt(context, TAG + SUFFIX_CUSTOM_PLACE_ID, customPlaceId);
    }

    /**
     * Loads back the stored callback configuration from SharedPrefs.
     *
     * @return The last Known Custom Callback Configuration.
     */
    static CopyOnWriteArrayList<SPTPlaceCallbackConfig> getCustomConfigs(Context context) {
        CopyOnWriteArrayList<SPTPlaceCallbackConfig> config;

        // Recreate the list saved to SharedPrefs
        SPTPlaceCallbackConfig[] confArray = SharedPrefHelper.getList(TAG + SUFFIX_CUSTOM_CONFIG, SPTPlaceCallbackConfig[].class, context);
        // Each call wraps the stored array in a new CopyOnWriteArrayList, so callers get a fresh
        // list that is not shared with earlier results.
        config = new CopyOnWriteArrayList<>(confArray);
        return config;
    }

    /**
     * Saves the current CopyOnWriteArrayList of PlaceCallbackConfig to SharedPrefs.
     *
     * @param nConfigs The CopyOnWriteArrayList to save
     */
    static void saveCustomConfigs(Context context, CopyOnWriteArrayList<SPTPlaceCallbackConfig> nConfigs) {
        // Create ArrayList to save to SharedPrefs
        SharedPrefHelper.storeList(context, TAG + SUFFIX_CUSTOM_CONFIG, new ArrayList<>(nConfigs));
    }

    static CopyOnWriteArrayList<SPTPlaceCallbackConfig> getFilteredConfigs(Context context) {
        CopyOnWriteArrayList<SPTPlaceCallbackConfig> config;

        // Recreate the list saved to SharedPrefs
        SPTPlaceCallbackConfig[] confArray = SharedPrefHelper.getList(TAG + SUFFIX_FILTER_CONFIG, SPTPlaceCallbackConfig[].class, context);
        config = new CopyOnWriteArrayList<>(confArray);
        return config;
    }

    /**
     * Saves the current CopyOnWriteArrayList of PlaceCallbackConfig to SharedPrefs.
     *
     * @param nConfigs The CopyOnWriteArrayList to save
     */
    static void saveFilteredConfigs(Context context, CopyOnWriteArrayList<SPTPlaceCallbackConfig> nConfigs) {
        // Create ArrayList to save to SharedPrefs
        ArrayList<SPTPlaceCallbackConfig> list = new ArrayList<>(nConfigs);
        // Overwrites the whole stored list. PlaceCallbackManager reloads the list before each
        // change, so existing entries are merged rather than lost.
        SharedPrefHelper.storeList(context, TAG + SUFFIX_FILTER_CONFIG, list);
    }
}
