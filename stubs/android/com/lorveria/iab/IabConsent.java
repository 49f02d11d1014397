// Stand-in for an internal of the LorveRia SDK that the first commit lacks: reads and writes
// the consents the SDK stores: IAB TCF strings, geo consents and custom purpose/vendor consents by key.
package com.lorveria.iab;

import android.content.Context;

public class IabConsent extends ConsentStorage implements ConsentSource {
    private static final String SUBJECT_TO_GDPR = "IABConsent_SubjectToGDPR";

    @Override
    public void store(boolean consent, String storageKey, Context context) {
        prefs(context).edit().putBoolean(storageKey, consent).apply();
    }

    @Override
    public String getIabConsentString(Context context) {
        return getConsentString(context);
    }

    public String getTcString(Context context) {
        return prefs(context).getString("IABTCF_TCString", "");
    }

    public boolean isIabTcfEnabled(Context context) {
        return !getTcString(context).isEmpty();
    }

    /** The TCF v2 string where one is stored, else the older IAB consent string. */
    public String getConsentString(Context context) {
        return isIabTcfEnabled(context) ? getTcString(context)
                : prefs(context).getString("IABConsent_ConsentString", "");
    }

    public String getParsedVendorConsents(Context context) {
        return prefs(context).getString(isIabTcfEnabled(context) ? "IABTCF_VendorConsents" : "IABConsent_ParsedVendorConsents", "");
    }

    @Override
    public String getParsedVendors(Context context) {
        return getParsedVendorConsents(context);
    }

    @Override
    public String getParsedPurposes(Context context) {
        return getParsedPurposeConsents(context);
    }

    public String getParsedPurposeConsents(Context context) {
        return prefs(context).getString(isIabTcfEnabled(context) ? "IABTCF_PurposeConsents" : "IABConsent_ParsedPurposeConsents", "");
    }

    public boolean isCustomVendorConsentGiven(String customVendorId, Context context) {
        return prefs(context).getBoolean(customVendorId, false);
    }

    public boolean isCustomPurposeConsentGiven(String customPurposeId, Context context) {
        return prefs(context).getBoolean(customPurposeId, false);
    }

    public void setGeoDataConsent(boolean consent, Context context) {
        store(consent, prefs(context).getString("SPTConsent_GeoData_Key", "SPTConsent_GeoData"), context);
    }

    public void setGeoMediaConsent(boolean consent, Context context) {
        store(consent, prefs(context).getString("SPTConsent_GeoMedia_key", "SPTConsent_GeoMedia"), context);
    }

    public void setSubjectToGdpr(SubjectToGdpr value, Context context) {
        prefs(context).edit().putString(SUBJECT_TO_GDPR, value.name()).apply();
    }

    public SubjectToGdpr getSubjectToGdpr(Context context) {
        return SubjectToGdpr.valueOf(prefs(context).getString(SUBJECT_TO_GDPR, SubjectToGdpr.CMPGDPRUnknown.name()));
    }
}
