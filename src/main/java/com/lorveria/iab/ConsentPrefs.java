/*
 * Stores consent flags and key names in the app's default SharedPreferences and turns a changed
 * preference key into calls on a ConsentListener. Boolean getters return false for unset keys, and
 * the two geo key getters fall back to fixed key names when nothing was saved.
 * dispatchConsentChange matches the changed key against an if/else chain, so at most one callback
 * fires from that chain. A separate check then runs for the special-feature and TC string keys, so
 * one TC string change can reach two callbacks.
 */
package com.lorveria.iab;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorveria.consents.ConsentsManager;

public class ConsentPrefs extends ConsentStorage {
    /**
     * Changes to this key, like changes to the TC string key, make dispatchConsentChange decode
     * the TC string and report special feature 1.
     */
    private static final String SPECIAL_FEATURE = "iab_special_feature_1";

    /**
     * setConsent writes and hasConsent reads the overall consent flag under this key. In
     * dispatchConsentChange it is tested first, so a change to it always maps to onConsentGranted.
     */
    private static final String AC_HAVE_CONSENT = "SPT_CONSENT";

    /**
     * putBoolean takes a primitive, so a null Boolean throws NullPointerException on unboxing.
     * apply() updates the in-memory preferences at once and writes to disk asynchronously.
     */
    static void saveBooleanValue(Context context,String key, Boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(key, value).apply();
    }

    static void saveBoolean(Context context,String key, Boolean value){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * A null or empty key falls back to the same name that getGeoDataKey returns by default. The
     * result is never null because getBoolean returns a primitive that is boxed here.
     */
    static Boolean isGeoData(Context context, String key) {
        if(key==null || key.equals("")){
            key = "SPTConsent_GeoData";
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(key, false);
    }

    static boolean getBooleanPref(Context context, String key){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(key,false);
    }

    /**
     * Same fallback rule as isGeoData, using the default name that getGeoMediaKey returns.
     */
    static boolean isGeoMedia(Context context, String key) {
        if(key==null || key.equals("")){
            key = "SPTConsent_GeoMedia";
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(key, false);
    }

    static Boolean isGeoDataMode(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("SPTConsent_Iab_GeoData_Mode_Key", false);
    }

    static Boolean isSpecialFeature1(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("SPTConsent_Special_feature_1_Key", false);
    }

    static Boolean hasConsent(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(ConsentPrefs.AC_HAVE_CONSENT, false);
    }

    static void setSpecialFeature1(Context context, boolean value){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("SPTConsent_Special_feature_1_Key", value).apply();
    }

    static void setGeoDataMode(Context context, boolean value){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("SPTConsent_Iab_GeoData_Mode_Key", value).apply();
    }

    /**
     * A null value is ignored, so the stored name, or the default, stays in force. An empty string
     * is stored as is. If "X" is saved, getGeoDataKey returns "X", and dispatchConsentChange then
     * treats changes to "X" as geo-data changes.
     */
    static void setGeoDataKey(Context context,String value){
        if(value==null){
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("SPTConsent_GeoData_Key", value).apply();
    }

    /**
     * The storage key ends in lowercase "_key", unlike the geo-data one. getGeoMediaKey reads the
     * same spelling, so both must change together.
     */
    static void setGeoMediaKey(Context context, String value){
        if(value==null){
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("SPTConsent_GeoMedia_key", value).apply();
    }

    static void setConsent(Context context, Boolean hasConsent) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(ConsentPrefs.AC_HAVE_CONSENT, hasConsent).apply();
    }

    /**
     * dispatchConsentChange calls these callbacks with the context it was given. Each method
     * stands for one group of preference keys.
     */
    public interface ConsentListener{
        void onConsentGranted(Context context);
        void onGeoModeChanged(Context context, boolean value);
        void onGeoDataChanged(Context context);
        void onVendorConsentsChanged(Context context);
        void onPurposeConsentsChanged(Context context);
        void onSpecialFeatureChanged(Context context, boolean flag);
    }

    /**
     * The value comes before the key here, the reverse of saveBoolean and saveBooleanValue.
     */
    static void setBooleanByKey(Context context,boolean val, String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(key, val).apply();
    }


    /**
     * key must be non-null. The value passed to onGeoModeChanged depends on the key: the TC string
     * key with IAB TCF enabled reads a bit from the TC string, and any other key falls back to
     * geo-media consent.
     */
    private static void notifyStringConsent(Context context, String key, ConsentListener listener) {
        boolean value;
        //check the tcf consent
        if (key.equals("IABTCF_TCString") && new IabConsent().isIabTcfEnabled(context)) {
            // Reads consent bit 9 from the freshly fetched TC string through ConsentsManager.
            value = ConsentsManager.hasConsentBit(9, new IabConsent().getTcString(context));
        }

        else {
            // From dispatchConsentChange this branch is reached for the stored geo-data key, so a
            // geo-data key change reports geo-media consent.
            value = ConsentsManager.hasGeoMediaConsent(context);
        }
        listener.onGeoModeChanged(context,value);
    }

    /**
     * The default matches the fallback in isGeoData, so both read the same preference when nothing
     * was saved.
     */
    static String getGeoDataKey(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("SPTConsent_GeoData_Key", "SPTConsent_GeoData");
    }

    static String getGeoMediaKey(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("SPTConsent_GeoMedia_key", "SPTConsent_GeoMedia");
    }

    /**
     * key must be non-null because equals is called on it. Branch order decides ties. If the
     * stored geo-media and geo-data names are equal, only onGeoDataChanged fires. A stored name
     * equal to "SPT_CONSENT" is caught by the first branch. The TC string key with TCF disabled
     * skips the whole chain and reaches only the special-feature block.
     */
    public static void dispatchConsentChange(Context context, String key, ConsentListener callback) {
        if (key.equals(ConsentPrefs.AC_HAVE_CONSENT)) {
            callback.onConsentGranted(context);
        } else if (key.equals("IABConsent_ParsedVendorConsents") || key.equals("IABTCF_VendorConsents")) {
            callback.onVendorConsentsChanged(context);
        } else if (key.equals(getGeoMediaKey(context))) {
            // A change to the geo-media key name is reported through onGeoDataChanged.
            callback.onGeoDataChanged(context);
        } else if (key.equals(getGeoDataKey(context)) || (key.equals("IABTCF_TCString")&&new IabConsent().isIabTcfEnabled(context))) {
            notifyStringConsent(context, key, callback);
        } else if (key.equals("IABTCF_PurposeConsents")) {
            callback.onPurposeConsentsChanged(context);
        }
        // This check stands outside the else-if chain. A TC string change with TCF enabled
        // therefore triggers both onGeoModeChanged and onSpecialFeatureChanged.
        if (key.equals(ConsentPrefs.SPECIAL_FEATURE) || key.equals("IABTCF_TCString")) {
            // The value always comes from decoding the current TC string, even when the changed
            // key is SPECIAL_FEATURE. Feature 1 is the one read.
            String consentStr = new IabConsent().getTcString(context);
            callback.onSpecialFeatureChanged(context, ConsentStringDecoder.decode(consentStr).isSpecialFeatureAllowed(1));
        }
    }
}
