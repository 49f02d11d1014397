/*
 * Keeps SDK-wide configuration in static fields: the API key and secret read from manifest
 * metadata, and the CMP mode and location request mode, saved as ints in the default shared
 * preferences. Each mode getter returns the cached value unless it is unknown, and in that case it
 * reads storage. Setters update the cache and commit to storage synchronously. loadManifestConfig
 * fills in the key and secret and primes both mode caches from storage.
 */
package com.lorveria.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.lorveria.LorveRia;
import com.lorveria.helper.LogManager;

public class SdkConfigState {

    /**
     * Starts as unknown, so the stored location mode is read; with nothing stored, onDemand is
     * used.
     */
    public static LorveRia.LocationRequestMode locationRequestMode = LorveRia.LocationRequestMode.unknown;
    /**
     * unknown means not yet cached; getCmpMode does not assign what it loads, so only setCmpMode
     * and loadManifestConfig fill this field.
     */
    private static LorveRia.CmpMode cmpMode = LorveRia.CmpMode.unknown;

    private final static String SPT_CMP_MODE_STORAGE_KEY = "SPT_CMP_MODE_STORAGE_KEY";
    private final static String SPT_LOC_REQUEST_MODE_STORAGE_KEY = "SPT_LOC_REQUEST_MODE_STORAGE_KEY";

    public static String appKey = null;
    public static String appSecret = null;

    public static LorveRia.CmpMode getCmpMode(Context context) {
        if(cmpMode == LorveRia.CmpMode.unknown) {
            return loadCmpMode(context);
        } else {
            return cmpMode;
        }
    }

    public static void setCmpMode(Context context, LorveRia.CmpMode cmpMode) {
        SdkConfigState.cmpMode = cmpMode;
        saveCmpMode(context, cmpMode);
    }

    private static LorveRia.CmpMode loadCmpMode(Context context) {
        // A missing key yields -1, which maps to unknown.
        return intToCmpMode(PreferenceManager.getDefaultSharedPreferences(context).getInt(SPT_CMP_MODE_STORAGE_KEY, -1));
    }

    private static LorveRia.LocationRequestMode loadLocationRequestMode(Context context) {
        // An absent key defaults to onDemand rather than unknown, unlike the CMP mode.
        if (!PreferenceManager.getDefaultSharedPreferences(context).contains(SPT_LOC_REQUEST_MODE_STORAGE_KEY)) {
            return LorveRia.LocationRequestMode.onDemand;
        }
        return intToLocationRequestMode(PreferenceManager.getDefaultSharedPreferences(context).getInt(SPT_LOC_REQUEST_MODE_STORAGE_KEY, -1));
    }

    public static void loadManifestConfig(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            // Missing metadata leaves both credentials null.
            appKey = metaData != null ? metaData.getString("com.lorveria.ApiKey") : null;
            appSecret = metaData != null ? metaData.getString("com.lorveria.ApiSecret") : null;
            // Caches the loaded modes so later getters skip storage unless the stored value
            // decoded to unknown.
            cmpMode = getCmpMode(context);
            locationRequestMode = getLocationRequestMode(context);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the key, the secret and both modes are left unchanged.
            LogManager.debug("SPTSdkConfigState", "Singlespot could not find the key or secret from the Manifest");
        }
    }

    /**
     * Getters & Setters
     */
    public static LorveRia.LocationRequestMode getLocationRequestMode(Context context) {
        if(locationRequestMode == LorveRia.LocationRequestMode.unknown) {
            return loadLocationRequestMode(context);
        } else {
            return locationRequestMode;
        }
    }

    @SuppressLint("ApplySharedPref")
    private static void saveCmpMode(Context context, LorveRia.CmpMode cmpMode) {
        // commit() writes synchronously, so the value is on disk before the setter returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(SPT_CMP_MODE_STORAGE_KEY, cmpModeToInt(cmpMode)).commit();
    }

    @SuppressLint("ApplySharedPref")
    private static void saveLocationRequestMode(Context context, LorveRia.LocationRequestMode locationRequestMode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(SPT_LOC_REQUEST_MODE_STORAGE_KEY, locationRequestModeToInt(locationRequestMode)).commit();
    }

    private static int cmpModeToInt(LorveRia.CmpMode cmpMode) {
        // Codes are notCmp 0, atLaunch 1 and onDemand 2; anything else, including unknown, is
        // stored as -1 and reads back as unknown.
        if (cmpMode == LorveRia.CmpMode.atLaunch) return 1;
        else if (cmpMode == LorveRia.CmpMode.onDemand) return 2;
        else if (cmpMode == LorveRia.CmpMode.notCmp) return 0;
        else return -1;
    }

    public static void setLocationRequestMode(Context context, LorveRia.LocationRequestMode locationRequestMode) {
        SdkConfigState.locationRequestMode = locationRequestMode;
        saveLocationRequestMode(context, locationRequestMode);
    }

    private static LorveRia.LocationRequestMode intToLocationRequestMode(int mode) {
        // Only 1 and 2 decode to a mode; a stored -1 reads back as unknown.
        if (mode == 1) return LorveRia.LocationRequestMode.serverBased;
        else if (mode == 2) return LorveRia.LocationRequestMode.onDemand;
        return LorveRia.LocationRequestMode.unknown;
    }

    private static LorveRia.CmpMode intToCmpMode(int cmp) {
        if (cmp == 1) return LorveRia.CmpMode.atLaunch;
        if (cmp == 2) return LorveRia.CmpMode.onDemand;
        if (cmp == 0) return LorveRia.CmpMode.notCmp;
        else return LorveRia.CmpMode.unknown;
    }

    private static int locationRequestModeToInt(LorveRia.LocationRequestMode locationRequestMode) {
        // serverBased is 1, onDemand is 2 and any other mode is -1.
        if(locationRequestMode == LorveRia.LocationRequestMode.serverBased) return 1;
        else if(locationRequestMode == LorveRia.LocationRequestMode.onDemand) return 2;
        return -1;
    }

    public static boolean isCmpEnabled(Context context) {
        // True only when the mode is not notCmp and the cached field is not unknown, so a mode
        // that is stored but not yet cached gives false.
        return getCmpMode(context) != LorveRia.CmpMode.notCmp && cmpMode != LorveRia.CmpMode.unknown;
    }
}
