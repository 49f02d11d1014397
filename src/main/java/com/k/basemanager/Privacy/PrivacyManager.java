/*
 * Keeps a cached view of tracking consent from the default SharedPreferences and posts a
 * PrivacyEvent on the EventBus when overall consent flips. The constructor reads the IAB values,
 * the own geo flags and the partner geo flags, whose key names are themselves stored in
 * preferences. It then computes the initial consent and registers itself as a change listener.
 * onSharedPreferenceChanged refreshes the cached fields matching the changed key, recomputes
 * hasConsent and posts only when the result differs from the last one. It also stores when the
 * user was last asked, so shouldAskTrackingPreferences can tell whether an interval has passed.
 */
package com.k.basemanager.Privacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.common.base.Optional;
import com.google.common.eventbus.EventBus;
import com.k.basemanager.EventBus.PrivacyEvent;
import com.k.basemanager.Logger;

public class PrivacyManager implements SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * Epoch milliseconds of the last ask, written by updatedAskTrackingPreferences; it reads as 0
     * when never stored.
     */
    public static final String TRACKING_PREFERENCES_OPTIN_DATE = "com_k_tracking_preferences_optin_date";
    private static final String IAB_CONSENT_STRING = "IABConsent_ConsentString";
    private static final String IAB_CMP_PRESENT = "IABConsent_CMPPresent";
    private static final String IAB_PARSED_PURPOSE = "IABConsent_ParsedPurposeConsents";
    private static final String IAB_PARSED_VENDOR = "IABConsent_ParsedVendorConsents";
    /**
     * One-based position in the parsed vendor string that hasConsent checks.
     */
    private static int KAIROS_IAB_VENDOR_ID = 569;


    public static final String TRACKING_GEODATA = "com_k_allowGeoDataTracking";
    public static final String TRACKING_GEOMEDIA = "com_k_allowGeoMediaTracking";
    /**
     * Cached partner key names; the listener compares incoming keys against them, and the partner
     * flag getters read them.
     */
    private String mGeoMedia_key;
    private String mGeoData_key;

    /**
     * Cached IAB values, absent when their key is missing and refreshed only through the listener.
     */
    private Optional<String> mIABConsentString;
    private Optional<String> mIABParsedPurposes;
    private Optional<String> mIABParsedVendors;
    private boolean mIABCMPAvailable;

    private boolean mGeoData;
    private boolean mGeoMedia;
    /**
     * Last computed consent, kept so the listener posts an event only when consent changes.
     */
    private boolean mHasConsent;


    protected Logger mLogger;
    protected EventBus mEventBus;

    protected SharedPreferences mSP;

    public PrivacyManager(@NonNull Context context, @NonNull Logger logger, @NonNull EventBus eventBus) {

        mSP = PreferenceManager.getDefaultSharedPreferences(context);
        mLogger = logger;
        mEventBus = eventBus;
        // The key names must be cached before the partner flags are read below, because those
        // getters look up these fields.
        mGeoMedia_key = getSPTGeoMediaConsentKey(mSP);
        mGeoData_key = getSPTGeoDataConsentKey(mSP);
        mIABCMPAvailable = hasCMPAvailable(mSP);
        mIABConsentString = getConsentString(mSP);
        mIABParsedPurposes = getParsedPurposes(mSP);
        mIABParsedVendors = getParsedVendors(mSP);
        mGeoMedia = getSPTGeoMediaConsent(mSP) || getGeoMediaConsent(mSP);
        mGeoData = getSPTGeoDataConsent(mSP) || getGeoDataConsent(mSP);
        // Computed only after every field it reads has been set.
        mHasConsent = hasConsent();
        // Registered last, after all cached state has been initialised.
        mSP.registerOnSharedPreferenceChangeListener(this);

    }

    @NonNull
    private Optional<String> getConsentString(@NonNull SharedPreferences globalSP) {
        return Optional.fromNullable(globalSP.getString(IAB_CONSENT_STRING, null));
    }

    @NonNull
    private String getSPTGeoDataConsentKey(@NonNull SharedPreferences globalSP) {
        // Reads mSP rather than the argument; the media variant does the same.
        return  mSP.getString("SPTConsent_GeoData_Key", "SPTConsent_GeoData");
    }

    @NonNull
    private Optional<String> getParsedPurposes(@NonNull SharedPreferences globalSP) {
        return Optional.fromNullable(globalSP.getString(IAB_PARSED_PURPOSE, null));
    }

    @NonNull
    private Optional<String> getParsedVendors(@NonNull SharedPreferences globalSP) {
        return Optional.fromNullable(globalSP.getString(IAB_PARSED_VENDOR, null));
    }

    @NonNull
    private boolean hasCMPAvailable(@NonNull SharedPreferences globalSP) {
        return globalSP.getBoolean(IAB_CMP_PRESENT, false);
    }

    @NonNull
    private String getSPTGeoMediaConsentKey(@NonNull SharedPreferences globalSP) {
        return  mSP.getString("SPTConsent_GeoMedia_key", "SPTConsent_GeoMedia");
    }

    @NonNull
    private boolean getSPTGeoMediaConsent(@NonNull SharedPreferences globalSP) {
        return globalSP.getBoolean(mGeoMedia_key, false);
    }

    @NonNull
    private boolean getSPTGeoDataConsent(@NonNull SharedPreferences globalSP) {
        return globalSP.getBoolean(mGeoData_key, false);
    }


    @NonNull
    private boolean getGeoDataConsent(@NonNull SharedPreferences globalSP) {
        return globalSP.getBoolean(TRACKING_GEODATA, false);
    }

    @NonNull
    private boolean getGeoMediaConsent(@NonNull SharedPreferences globalSP) {
        return globalSP.getBoolean(TRACKING_GEOMEDIA, false);
    }

    /**
     * The purpose id is used as a zero-based index. Example: for id 1 and "0100", character 1 is
     * '1', so the result is true. A string of length 1 or less gives false.
     */
    @NonNull
    private boolean isPurposeAllowed(Purpose purpose) {
        if (mIABParsedPurposes.isPresent()) {
            String lstring = mIABParsedPurposes.get();
            if ( lstring.length() > purpose.getId() && lstring.charAt(purpose.getId()) == '1') {
                return true;
            }
        }
        return false;
    }

    /**
     * The vendor id is one-based. Vendor 569 checks charAt(568) and needs a length of at least
     * 569. A shorter or absent string means not allowed.
     */
    @NonNull
    private boolean isVendorAllowed(int vendorId){
        if (mIABParsedVendors.isPresent()) {
           String lstring =  mIABParsedVendors.get();
           if (lstring.length() >= vendorId && lstring.charAt(vendorId - 1) == '1') {
               return true;
           }
        }
        return false;
    }

    @NonNull
    public Optional<String> getIABConsentString(){
        return mIABConsentString;
    }

    @NonNull
    public boolean hasConsent(){
        // Either geo flag alone grants consent. Otherwise a CMP must be present, and both the
        // vendor bit and the storage purpose bit must be '1'.
        if (mGeoData || mGeoMedia) {
            return true;
        }
        return  mIABCMPAvailable && isVendorAllowed(KAIROS_IAB_VENDOR_ID) && isPurposeAllowed(Purpose.STORAGE_AND_ACCESS);
    }



    @NonNull
    public  boolean  hasConsentGeoData() {
        return  mGeoData;
    }

    @NonNull
    public boolean hasConsentGeoMedia() { return  mGeoMedia;}

    /**
     * The checks are separate ifs, not else-ifs, so one key can refresh several cached fields.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {


        // Android can report a null key when the preferences are cleared; nothing is refreshed in
        // that case.
        if (key == null)
            return;

        // Only the cached key name is updated here. The flag is re-read in this call only if the
        // changed key equals the new name; otherwise it waits for a later change under that name.
        if(key.equals("SPTConsent_GeoMedia_Key") || key.equals("SPTConsent_GeoMedia_key"))
            mGeoMedia_key=getSPTGeoMediaConsentKey(mSP);

        if(key.equals("SPTConsent_GeoData_Key"))
            mGeoData_key=getSPTGeoDataConsentKey(mSP);

        // The own and partner flags are ORed, so turning one off leaves consent on while the other
        // is still true.
        if (key.equals(mGeoMedia_key)) {
            mGeoMedia=getSPTGeoMediaConsent(mSP) || getGeoMediaConsent(mSP);
            mLogger.d("Geomedia consent changed :"+ mGeoMedia);
        }
        if (key.equals(mGeoData_key)) {
            mGeoData = getSPTGeoDataConsent(mSP) || getGeoDataConsent(mSP);
            mLogger.d("GeoData consent changed");
        }
        if (key.equals(IAB_CONSENT_STRING)) {
            mIABConsentString = getConsentString(mSP);
            mLogger.d("Consent string changed");
        }

        if (key.equals(IAB_PARSED_PURPOSE)) {
            mIABParsedPurposes = getParsedPurposes(mSP);
            mLogger.d("Consent string changed");
        }

        if (key.equals(IAB_PARSED_VENDOR)) {
            mIABParsedVendors = getParsedVendors(mSP);
            mLogger.d("Consent string changed");
        }


        if(key.equals(TRACKING_GEOMEDIA))
        {
            mLogger.d("Geomedia Consent changed");
            mGeoMedia=getGeoMediaConsent(sharedPreferences) || getSPTGeoMediaConsent(sharedPreferences);
        }

        if(key.equals(TRACKING_GEODATA))
        {
            mLogger.d("Geodata Consent changed");
            mGeoData=getGeoDataConsent(sharedPreferences) || getSPTGeoDataConsent(sharedPreferences);
        }

        // Recomputed after all caches are refreshed. An event is posted only on a flip:
        // PrivacyEvent("yes") when consent turns on, and the no-argument event when it turns off.
        boolean current= hasConsent();

        if (mHasConsent != current) {
            mLogger.d("Global Consent has changed to: " + current);
            PrivacyEvent event = current ? new PrivacyEvent("yes") : new PrivacyEvent();
            mEventBus.post(event);
            mHasConsent = current;
        }


    }

    public void setTrackingGeoMediaEnabled(@NonNull boolean enabled) {
        mSP.edit().putBoolean(TRACKING_GEOMEDIA, enabled).apply();
    }


    public void setTrackingGeoDataEnabled(@NonNull boolean enabled) {
        mSP.edit().putBoolean(TRACKING_GEODATA, enabled).apply();
    }


    @NonNull
    public boolean shouldAskTrackingPreferences(long askAgainAtSpecificInterval) {
        //we need to re-ask the tracking to user so we check the askAgainAtSpecificInterval
        long optinEpoch = mSP.getLong(TRACKING_PREFERENCES_OPTIN_DATE, 0);
        long current = System.currentTimeMillis();
        // Example: never asked means a stored 0, so diff equals the current epoch milliseconds and
        // exceeds any ordinary interval, giving true. The interval is in milliseconds.
        long diff = current - optinEpoch;
        return diff > askAgainAtSpecificInterval;
    }

    public void updatedAskTrackingPreferences() {
        // Stamps the current time, so shouldAskTrackingPreferences returns false until the
        // interval has elapsed.
        mSP.edit().putLong(TRACKING_PREFERENCES_OPTIN_DATE, System.currentTimeMillis()).apply();
    }


}
