// Stand-in for an internal of the LorveRia SDK that the first commit lacks: answers consent
// questions from what the SDK stores (IabConsent, the SDK consent flag) and from the stored TCF string;
// keeps what CmpManager saves of the user's choice (its date, the TCF string).
package com.lorveria.consents;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lorveria.iab.ConsentSource;
import com.lorveria.iab.ConsentStringDecoder;
import com.lorveria.iab.IabConsent;

public class ConsentsManager {
    private static final String SDK_CONSENT = "SPT_CONSENT";
    private static final PreInitConsent preInitConsent = new PreInitConsent();
    public final ConsentState consentState;

    public ConsentsManager(Context context) {
        consentState = new ConsentState(context);
    }

    /** When the user last gave a choice through the CMP (none: no choice yet). */
    public static final class ConsentState {
        private Long consentRequestDate;

        ConsentState(Context context) {
            long date = PreferenceManager.getDefaultSharedPreferences(context).getLong("SPT_CONSENT_REQUEST_DATE", 0);
            consentRequestDate = date == 0 ? null : date;
        }

        public boolean isConsentSet() {
            return consentRequestDate != null;
        }

        public Long getConsentRequestDate() {
            return consentRequestDate;
        }

        public void setConsentRequestDate(long date) {
            consentRequestDate = date;
        }

        public void save(Context context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("SPT_CONSENT_REQUEST_DATE", consentRequestDate).apply();
        }
    }

    /** Consents set before init; kept until ProximityManager stores them. */
    public static final class PreInitConsent {
        public Boolean geoData;
        public Boolean geoMedia;
        public Boolean sdk;

        public void setGeoDataConsent(boolean value) {
            geoData = value;
        }

        public void setGeoMediaConsent(boolean value) {
            geoMedia = value;
        }

        public void setSdkConsent(boolean value) {
            sdk = value;
        }
    }

    /** The store the CMP's answers go to. */
    public ConsentSource getCmpManager() {
        return new IabConsent();
    }

    /** The TCF string the CMP's page gave (none: the key is removed). */
    public void saveConsentString(String consentString, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABTCF_TCString", consentString).apply();
    }

    public void setSinglespotConsent(Context context, boolean consent) {
        setSdkConsent(context, consent);
    }

    /** The SDK consent is one of the CMP's consents (storage key SPT_CONSENT): stored with them. */
    public void updateStoredSinglespotConsent(Context context) {
    }

    public static PreInitConsent getPreInitConsent() {
        return preInitConsent;
    }

    public static void setSdkConsent(Context context, boolean consent) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SDK_CONSENT, consent).apply();
    }

    public static boolean isConsentGranted(Context context) {
        return hasSdkConsent(context);
    }

    public static boolean hasSdkConsent(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SDK_CONSENT, false);
    }

    /** The geo data consent, as IabConsent.setGeoDataConsent stores it. */
    public static boolean hasGeoMediaConsent(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                PreferenceManager.getDefaultSharedPreferences(context).getString("SPTConsent_GeoData_Key", "SPTConsent_GeoData"), false);
    }

    /** The geo media consent, as IabConsent.setGeoMediaConsent stores it. */
    public static boolean checkPurposeConsents(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                PreferenceManager.getDefaultSharedPreferences(context).getString("SPTConsent_GeoMedia_key", "SPTConsent_GeoMedia"), false);
    }

    public static boolean hasConsentBit(int id, String consentString) {
        return ConsentStringDecoder.decode(consentString).isPurposeConsented(id);
    }

    public static boolean hasPurposeConsent(int purposeId, String consentString) {
        return ConsentStringDecoder.decode(consentString).isPurposeConsented(purposeId);
    }

    public static boolean hasLegitimateInterestBit(int purposeId, String consentString) {
        return ConsentStringDecoder.decode(consentString).isPurposeLegitimateInterest(purposeId);
    }

    public static boolean hasVendorBit(int vendorId, String consentString) {
        return ConsentStringDecoder.decode(consentString).isVendorConsented(vendorId);
    }

    public static boolean hasVendorLegitimateBit(int vendorId, String consentString) {
        return ConsentStringDecoder.decode(consentString).isVendorLegitimateInterest(vendorId);
    }
}
