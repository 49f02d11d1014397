/*
 * Reads and writes geo consent flags in the app's default SharedPreferences. Each purpose has its
 * own flag under a fixed key, plus a partner flag whose key name is itself stored in preferences,
 * with a default name when none is stored. isGEOPurposeAllowed reads from the preferences it is
 * given rather than mSP, and ORs in the partner flag only on request. ToObserve returns the four
 * keys whose values feed those checks.
 */
package com.k.basemanager.Privacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

public class GEOConsentManager {

    public static final String TRACKING_GEOMEDIA = "com_k_allowGeoMediaTracking";
    public static final String TRACKING_GEODATA="com_k_allowGeoDataTracking";

    /**
     * Used only by ToObserve to resolve the partner key names; the other methods take their
     * preferences as an argument.
     */
    protected SharedPreferences mSP;

    public GEOConsentManager(@NonNull Context context) {

        mSP = PreferenceManager.getDefaultSharedPreferences(context);

    }


    @NonNull
    private boolean getKGeoMediaConsent(@NonNull SharedPreferences globalSP) {
        return globalSP.getBoolean(TRACKING_GEOMEDIA, false);
    }

    @NonNull
    private boolean getKGeoDataConsent(@NonNull SharedPreferences globalSP) {
        return globalSP.getBoolean(TRACKING_GEODATA, false);
    }

    /**
     * Two-step lookup: the string stored under "SPTConsent_GeoMedia_key" names the boolean to
     * read. If that string is unset, the boolean is read from "SPTConsent_GeoMedia".
     */
    @NonNull
    private String getSPTGeoMediaConsentKey(@NonNull SharedPreferences globalSP) {
        return globalSP.getString("SPTConsent_GeoMedia_key", "SPTConsent_GeoMedia");
    }

    @NonNull
    private boolean getSPTGeoMediaConsent(@NonNull SharedPreferences globalSP) {
        return globalSP.getBoolean(getSPTGeoMediaConsentKey(globalSP), false);
    }


    @NonNull
    private String getSPTGeoDataConsentKey(@NonNull SharedPreferences globalSP) {
        return globalSP.getString("SPTConsent_GeoData_Key", "SPTConsent_GeoData");
    }

    @NonNull
    private boolean getSPTGeoDataConsent(@NonNull SharedPreferences globalSP) {
        return globalSP.getBoolean(getSPTGeoDataConsentKey(globalSP), false);
    }


    /**
     * Partner key names are resolved at call time, so the list reflects the names stored now and
     * does not follow later changes.
     */
    public List ToObserve() {

        return Arrays.asList(TRACKING_GEOMEDIA, TRACKING_GEODATA, getSPTGeoMediaConsentKey(mSP), getSPTGeoDataConsentKey(mSP));

    }

    /**
     * Missing keys read as false. Example: for GEODATA with the own flag false and the partner
     * flag true, the result is true when usePartnerConsent is true and false when it is false. A
     * purpose other than the two returns false.
     */
    @NonNull
    public boolean isGEOPurposeAllowed(@NonNull SharedPreferences globalSP,  @NonNull GEOConsent.Purpose purpose, @NonNull boolean usePartnerConsent ) {

        if(purpose == GEOConsent.Purpose.GEODATA)
        {
            return usePartnerConsent ? (getKGeoDataConsent(globalSP) || getSPTGeoDataConsent (globalSP)) : (getKGeoDataConsent(globalSP));
        }else if(purpose == GEOConsent.Purpose.GEOMEDIA)
        {
            return usePartnerConsent ? (getKGeoMediaConsent(globalSP) || getSPTGeoMediaConsent (globalSP)) : (getKGeoMediaConsent(globalSP));
        }else
            return false;

    }
    @NonNull
    public void setKGeoMediaConsent(@NonNull SharedPreferences globalSP, boolean bool) {
        // apply() updates the in-memory value at once and writes to disk in the background.
        globalSP.edit().putBoolean(TRACKING_GEOMEDIA, bool).apply();
    }

    @NonNull
    public void setKGeoDataConsent(@NonNull SharedPreferences globalSP, boolean bool) {
        globalSP.edit().putBoolean(TRACKING_GEODATA, bool).apply();
    }


}
