/*
 * Converts consent maps into JSON and shrinks a full consent list for logging.
 * buildConsentsPayload turns two maps of id to boolean into one object holding "vendors" and
 * "purposes" arrays of storage_key/consent pairs. simplifyConsentsList reads a list of that outer
 * shape and copies a fixed set of fields from each vendor and purpose, recursing into nested
 * mapped_purposes; LogManager.formatMessage applies it to a consents_list field before printing.
 * isStackEnabled is a separate boolean lookup in the default shared preferences, and no state is
 * kept between calls.
 */
package com.lorveria.helper;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsentsListUtils {
    /**
     * Example: vendorConsents {"12": true} with purposesConsents null gives
     * {"vendors":[{"storage_key":"12","consent":true}],"purposes":[]}; a null map yields an empty
     * array, never a missing key.
     */
    public static JSONObject buildConsentsPayload(JSONObject vendorConsents, JSONObject purposesConsents) {
        JSONArray jVendors = new JSONArray();
        JSONArray jPurposes = new JSONArray();
        // One try covers both loops, so a value that getBoolean cannot read as a boolean ends the
        // work at that entry: entries already added stay, and if it happens among vendors the
        // purposes are not read at all, though an object is still returned.
        try {
            if (vendorConsents != null) {
                Iterator<String> iKeys = vendorConsents.keys();
                while (iKeys.hasNext()) {
                    String vendorId = iKeys.next();
                    JSONObject jVendor = new JSONObject() {{
                        put("storage_key", vendorId);
                        put("consent", vendorConsents.getBoolean(vendorId));
                    }};
                    jVendors.put(jVendor);
                }
            }

            if (purposesConsents != null) {
                Iterator<String> iKeys = purposesConsents.keys();
                while (iKeys.hasNext()) {
                    String purposeId = iKeys.next();
                    JSONObject jPurpose = new JSONObject() {{
                        put("storage_key", purposeId);
                        put("consent", purposesConsents.getBoolean(purposeId));
                    }};

                    jPurposes.put(jPurpose);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This initializer lies outside the try above, so it needs its own catch for the checked
        // JSONException from put.
        return new JSONObject() {{
            try {
                put("vendors", jVendors);
                put("purposes", jPurposes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }};
    }

    /**
     * Keep only the main keys of vendors and purposes
     * to simplify logs for developers
     */
    public static JSONObject simplifyConsentsList(@Nullable JSONObject consentsList) {
        // NPE protection
        if (consentsList == null) return null;

        // Only "vendors" is read with getJSONArray here, so a missing or non-array vendors key
        // jumps to the catch and the input comes back unchanged; a missing purposes key does not,
        // because simplifyPurposes catches its own error and yields an empty array.
        try {
            JSONObject json = new JSONObject();
            JSONArray simplifyVendors = new JSONArray();
            JSONArray vendors = consentsList.getJSONArray("vendors");
            for (int i = 0; i < vendors.length(); i++) {
                simplifyVendors.put(ConsentsListUtils.simplifyVendor((JSONObject) vendors.get(i)));
            }
            json.put("vendors", simplifyVendors);
            json.put("purposes", ConsentsListUtils.simplifyPurposes(consentsList));
            return json;
        } catch (JSONException e) {
            LogManager.logIfInternalEnabled("ConsentsListUtils", Arrays.toString(e.getStackTrace()), LogManager.Level.ERROR);
        }
        return consentsList;
    }

    /**
     * Simplify recursively a Purpose jsonObject.
     * Mapped_Purposes will also be simplified
     *
     * @param purpose JSONObject purpose to simplify
     * @return simplified purpose, NULL on error
     */
    private static JSONObject simplifyPurpose(JSONObject purpose) {
        try {
            JSONObject simplerPurpose = new JSONObject();

            // putOpt writes nothing when opt returned null, so fields absent from the input stay
            // absent in the copy instead of appearing as null.
            simplerPurpose.putOpt("spt_id", purpose.opt("spt_id"));
            simplerPurpose.putOpt("spt_type", purpose.opt("spt_type"));
            simplerPurpose.putOpt("leg_int", purpose.opt("leg_int"));
            simplerPurpose.putOpt("iab_id", purpose.opt("iab_id"));
            simplerPurpose.putOpt("storage_key", purpose.opt("storage_key"));
            simplerPurpose.putOpt("consent_date", purpose.opt("consent_date"));
            simplerPurpose.putOpt("consent", purpose.opt("consent"));
            simplerPurpose.putOpt("active", purpose.opt("active"));

            // mapped_purposes is copied only when it is a non-empty JSONArray; an empty array or
            // any other type is dropped. Each element goes back through this same method, so
            // nesting of any depth is shrunk the same way.
            Object mappedPurposes = purpose.opt("mapped_purposes");
            if (mappedPurposes instanceof JSONArray && ((JSONArray) mappedPurposes).length() > 0) {
                JSONArray simpleMappedPurposesList = new JSONArray();
                JSONArray mappedPurposesList = (JSONArray) mappedPurposes;
                for (int i = 0; i < mappedPurposesList.length(); i++) {
                    simpleMappedPurposesList.put(simplifyPurpose((JSONObject) (mappedPurposesList).get(i)));
                }
                simplerPurpose.putOpt("mapped_purposes", simpleMappedPurposesList);
            }

            return simplerPurpose;
        } catch (JSONException e) {
            LogManager.error("ConsentsListUtils", "Error while simplifying purposes: " + e);
        }
        return null;
    }

    /**
     * Simplify a vendor of the consent list
     *
     * @param vendor JSONObject vendor to simplify
     * @return simplified vendor, NULL on error
     */
    private static JSONObject simplifyVendor(JSONObject vendor) {
        try {
            JSONObject simplerVendor = new JSONObject();
            // Only these five fields survive; unlike purposes, vendors keep no spt_type, leg_int
            // or active and have no nested list to recurse into.
            simplerVendor.putOpt("spt_id", vendor.opt("spt_id"));
            simplerVendor.putOpt("iab_id", vendor.opt("iab_id"));
            simplerVendor.putOpt("storage_key", vendor.opt("storage_key"));
            simplerVendor.putOpt("consent_date", vendor.opt("consent_date"));
            simplerVendor.putOpt("consent", vendor.opt("consent"));
            return simplerVendor;
        } catch (JSONException e) {
            LogManager.error("ConsentsListUtils", "Error while simplifying vendors: " + e);
        }
        return null;
    }

    public static boolean isStackEnabled(Context context, String storageKey) {
        // The key is the prefix joined to the storage key, so storageKey "7" reads "stack7"; a
        // missing key reads as false.
        final String stackIdentifier = "stack";
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(stackIdentifier + storageKey, false);
    }

    /**
     * Simplify the Purposes array of the consent list
     *
     * @param consentList JSONObject consent list
     * @return JSONArray simplified purposes
     */
    public static JSONArray simplifyPurposes(@NonNull JSONObject consentList) {
        JSONArray simplePurposes = new JSONArray();
        try {
            // A missing or non-array purposes key throws here and the method returns the empty
            // array created above.
            JSONArray purposes = consentList.getJSONArray("purposes");
            for (int i = 0; i < purposes.length(); i++) {
                simplePurposes.put(simplifyPurpose((JSONObject) purposes.get(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return simplePurposes;
    }
}
