/*
 * Holds the consent settings the server sends: the consent page id, URL and content, the minimum
 * launches and days, whether to ask for consent, and a lock flag for the IAB consent string. An
 * instance is built from a server JSON object through fromJSON or updateFromJSON, or read back
 * from shared preferences through retrieved. retrieved falls back to a legacy device-data blob and
 * moves it to the new key by saving. tryUpdateFromJSON writes only the keys that are present, so a
 * partial payload keeps earlier values.
 */
package com.lorveria.cmp.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorveria.helper.LogManager;
import com.lorveria.helper.SharedPrefHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class CmpConfig {

    private static final String LOG_TAG = "SptCmpServerConfig";
    /**
     * Key under which save stores this object as JSON and retrieved reads it back.
     */
    private static final String PREF_KEY = "SPTCmpServerConfig";

    // Consent from server
    private String mConsentPageId;
    private String mConsentPageUrl;
    private String mConsentPageContent;
    private int mMinLaunches;
    private int mMinDays;
    private boolean mShouldAskConsent;
    private boolean mConsentStringLocked;

    private final static String LEGACY_PREF_NAME = "LorveRiaPreferences";

    /**
     * These defaults stay in place for every key a JSON payload leaves out, so a fresh config asks
     * for consent with no page data.
     */
    public CmpConfig(){
        mConsentPageId = null;
        mConsentPageUrl = null;
        mConsentPageContent = null;
        mMinLaunches = 0;
        mMinDays = 0;
        mShouldAskConsent = true;
        mConsentStringLocked = false;
    }

    /**
     * Returns null rather than a half-filled object when a present key has the wrong type, for
     * example "min_days":"abc" makes getInt throw.
     */
    public static CmpConfig fromJSON(JSONObject json) {
        try {
            CmpConfig config = new CmpConfig();
            config.tryUpdateFromJSON(json);
            return config;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns false when the key is absent or holds the literal string "null". Such a value leaves the
     * field unchanged instead of storing the text "null".
     */
    private boolean isJsonKeyOk(JSONObject json, String key) throws JSONException{
        return  json.has(key) &&
                !(json.get(key) instanceof String &&
                  json.getString(key).equals("null"));
    }

    /**
     * Reads the legacy format: the "SPTDeviceData" string holds a JSON object whose
     * "mServerConsentConfiguration" member is itself a JSON string. All six server keys are read
     * with getters that throw when a key is missing, and the lock flag comes from the default
     * preferences. Exceptions are logged here, not thrown.
     */
    private static CmpConfig legacyServerConsentConfig(Context context) {

        if (context == null) {
            return null;
        }

        CmpConfig serverConsentConfig = null;

        try {
            SharedPreferences prefs = context.getSharedPreferences(LEGACY_PREF_NAME, Context.MODE_PRIVATE);

            String deviceDataJSON = prefs.getString("SPTDeviceData", null);
            if (deviceDataJSON != null) {
                JSONObject deviceProfile = new JSONObject(deviceDataJSON);
                // The member is stored as text, so it has to be parsed a second time below.
                String consentStr = deviceProfile.getString("mServerConsentConfiguration");

                JSONObject json = new JSONObject(consentStr);
                serverConsentConfig = new CmpConfig();
                serverConsentConfig.mConsentPageContent = json.getString("consentPageContent");
                serverConsentConfig.mConsentPageId = json.getString("consentPageId");
                serverConsentConfig.mConsentPageUrl = json.getString("consentPageUrl");
                serverConsentConfig.mMinDays = json.getInt("minDays");
                serverConsentConfig.mMinLaunches = json.getInt("minLaunches");
                serverConsentConfig.mShouldAskConsent = json.getBoolean("shouldAskConsent");

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                serverConsentConfig.mConsentStringLocked = preferences.getBoolean("iab_consent_string_locked", false);
                // Saving under PREF_KEY means the next retrieved call finds this copy and does not
                // read the legacy blob again.
                serverConsentConfig.save(context);
            }
        } catch (Exception e) {
            LogManager.logIfInternalEnabled(LOG_TAG, "Error while getting legacy server consent config: " + e, LogManager.Level.ERROR);
        }

        return serverConsentConfig;
    }

    /**
     * Returns null when nothing is stored under either key or when context is null.
     */
    public static CmpConfig retrieved(Context context){

        CmpConfig config = SharedPrefHelper.getObject(context, PREF_KEY, CmpConfig.class);
        if( config == null ){
            config = legacyServerConsentConfig(context);
        }

        return config;

    }

    /**
     * Keys are applied in this order, and a type error stops the ones after it. For
     * {"min_days":"x","should_ask_for_consent":false}, getInt throws before should_ask_for_consent
     * is read, while the page fields set just before it stay updated. min_days, min_launches and
     * iab_consent_string_locked skip the "null" text check and are read whenever the key exists.
     */
    private void tryUpdateFromJSON(JSONObject json) throws JSONException{

        if( isJsonKeyOk(json, "consent_page_id") ){
            mConsentPageId = json.getString("consent_page_id");
        }

        if( isJsonKeyOk(json, "consent_page_url") ){
            mConsentPageUrl = json.getString("consent_page_url");
        }

        if( isJsonKeyOk(json, "consent_page_content") ){
            mConsentPageContent = json.getString("consent_page_content");
        }

        if( json.has("min_days") ){
            mMinDays = json.getInt("min_days");
        }

        if( json.has("min_launches") ){
            mMinLaunches = json.getInt("min_launches");
        }

        if( isJsonKeyOk(json, "should_ask_for_consent") ){
            mShouldAskConsent = json.getBoolean("should_ask_for_consent");
        }

        if( json.has("iab_consent_string_locked") ){
            mConsentStringLocked = json.getBoolean("iab_consent_string_locked");
        }

    }

    /**
     * Gives true only when neither the URL nor the content equals the literal text "null". The
     * debug lines log the result of that comparison for each field.
     */
    public boolean checkConsentConfigContentOk() {

        String consentPageUrl = getConsentPageUrl();
        String consentPageContent = getConsentPageContent();

        if( consentPageContent.equals("null") || consentPageUrl.equals("null") ){

            String info = "    - ConsentPageContent != null : " + consentPageContent.equals("null");
            LogManager.logIfInternalEnabled(LOG_TAG, info, LogManager.Level.DEBUG);

            info = "    - ConsentPageUrl != null     : " + consentPageUrl.equals("null");
            LogManager.logIfInternalEnabled(LOG_TAG, info, LogManager.Level.DEBUG);

            return false;
        }

        return true;

    }

    public String getConsentPageContent() {
        return mConsentPageContent;
    }

    public String getConsentPageId() {
        return mConsentPageId;
    }

    public String getConsentPageUrl() {
        return mConsentPageUrl;
    }

    public boolean getConsentStringLocked() {
        return mConsentStringLocked;
    }

    public int getMinDays() {
        return mMinDays;
    }

    public int getMinLaunches() {
        return mMinLaunches;
    }

    /**
     * The primitive field is boxed into a Boolean on return.
     */
    public Boolean getShouldAskConsent() {
        return mShouldAskConsent;
    }

    public void save(Context context){
        SharedPrefHelper.storeObjectAsJson(context, PREF_KEY, this);
    }

    /**
     * Unlike fromJSON, the object survives a bad payload, with whatever fields were read before
     * the failing key.
     */
    public void updateFromJSON(JSONObject json){
        try {
            tryUpdateFromJSON(json);
        } catch (JSONException e) {
            // invalid json is ignored
        }
    }

}
