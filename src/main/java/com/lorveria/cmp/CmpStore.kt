/*
 * Parses a consent-status JSON string and saves each purpose and vendor consent through the
 * consent manager's CMP consent source, and keeps two timestamps in shared preferences for the
 * last CMP fetch attempt and the last success. storeCmpConsents reads the "purposes" array first,
 * handing each entry to updatePurposeConsents, which recurses into "mapped_purposes", and then
 * reads the "vendors" array. JSON errors are logged, not thrown. Writing the success date also
 * clears the attempt date, so a caller records the attempt before a request and the success after
 * it.
 */
package com.lorveria.cmp

import android.content.Context
import com.lorveria.consents.ConsentsManager
import com.lorveria.helper.LogManager
import com.lorveria.helper.SharedPrefHelper
import com.lorveria.iab.ConsentSource
import com.lorveria.iab.IabConsent
import org.json.JSONException
import org.json.JSONObject

/**
 * The Class CmpStore.
 */
object CmpStore {

    private const val CMP_MANAGER_STORE = "CmpManagerStore"
    /**
     * Keys are built by prefixing the store name, so the attempt key is stored as
     * "CmpManagerStoreLAST_GET_CMP_ATTEMPT_DATE".
     */
    private const val LAST_GET_CMP_ATTEMPT_DATE = CMP_MANAGER_STORE + "LAST_GET_CMP_ATTEMPT_DATE"
    private const val LAST_GET_CMP_SUCCESS_DATE = CMP_MANAGER_STORE + "LAST_GET_CMP_SUCCESS_DATE"

    /**
     * get last attempt date.
     *
     * @param context the context
     * @return value : date 0 if never
     */
    fun getLastAttemptDate(context: Context): Long =
        SharedPrefHelper.getLong(context, LAST_GET_CMP_ATTEMPT_DATE)

    /**
     * get last Success date.
     *
     * @param context the context
     * @return value : date 0 if never
     */
    fun getLastSuccessDate(context: Context): Long =
        SharedPrefHelper.getLong(context, LAST_GET_CMP_SUCCESS_DATE)

    /**
     * set last attempt date.
     *
     * @param context  the context
     * @param newValue the new value
     */
    fun setLastAttemptDate(context: Context, newValue: Long) {
        SharedPrefHelper.storeLong(context, LAST_GET_CMP_ATTEMPT_DATE, newValue)
    }

    /**
     * set last success date and reset the last attempt date.
     *
     * @param context  the context
     * @param newValue the new value
     */
    fun setLastSuccessDate(context: Context, newValue: Long) {
        SharedPrefHelper.storeLong(context, LAST_GET_CMP_SUCCESS_DATE, newValue)
        // Clearing the attempt to 0 means that, after a success, getLastAttemptDate reads as if no
        // attempt is pending.
        setLastAttemptDate(context, 0)
    }

    @JvmStatic
    fun storeCmpConsents(context: Context, consentStatus: String?, consentManager: ConsentsManager) {
        val cmpConsentSource = consentManager.cmpManager

        var consentStatusResponseJson: JSONObject
        try {
            // A null status stores nothing and logs nothing; a string that is not a JSON object
            // throws JSONException here and nothing is stored.
            if (consentStatus != null) {
                consentStatusResponseJson = JSONObject(consentStatus)

                if (consentStatusResponseJson.has("purposes")) {
                    val purposes = consentStatusResponseJson.getJSONArray("purposes")
                    for (i in 0 until purposes.length()) {
                        // A non-object entry throws here, outside updatePurposeConsents, so all
                        // remaining purposes and every vendor are skipped.
                        val purpose = purposes.getJSONObject(i)
                        updatePurposeConsents(context, purpose, cmpConsentSource)
                    }
                }

                if (consentStatusResponseJson.has("vendors")) {
                    val vendors = consentStatusResponseJson.getJSONArray("vendors")
                    for (y in 0 until vendors.length()) {
                        val vendor = vendors.getJSONObject(y)
                        // Vendors missing either field are skipped; optBoolean gives false when
                        // "consent" is neither a boolean nor "true"/"false".
                        if (vendor.has("consent") && vendor.has("storage_key")) {
                            cmpConsentSource.store(
                                vendor.optBoolean("consent"),
                                vendor.getString("storage_key"),
                                context
                            )
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            LogManager.logIfInternalEnabled(
                CMP_MANAGER_STORE,
                "Could not storeCmpConsents: $e",
                LogManager.Level.ERROR
            )
        }
    }

    private fun updatePurposeConsents(
        context: Context,
        purpose: JSONObject,
        cmpConsentSource: ConsentSource
    ) {
        try {
            // A consent is written under its storage_key only when both fields are present.
            if (purpose.has("consent") && purpose.has("storage_key")) {
                cmpConsentSource.store(
                    purpose.optBoolean("consent"),
                    purpose.getString("storage_key"),
                    context
                )
            }

            // A purpose whose "mapped_purposes" is present and not JSON null also has its consent
            // stored through IabConsent under "stack" plus its iab_id, so iab_id 3 gives the key
            // "stack3".
            if (purpose.has("mapped_purposes") && !purpose.isNull("mapped_purposes")) {
                if (purpose.has("consent")) {
                    // If "iab_id" is missing, getString throws and the catch below skips the
                    // nested purposes.
                    val key = "stack" + (purpose.getString("iab_id"))
                    IabConsent().store(purpose.optBoolean("consent"), key, context)
                }

                val mappedPurposes = purpose.getJSONArray("mapped_purposes")
                for (res in 0 until mappedPurposes.length()) {
                    val mappedPurpose = mappedPurposes.getJSONObject((res))
                    // Each nested purpose gets its own try, so a bad child only logs and its
                    // siblings are still processed.
                    updatePurposeConsents(context, mappedPurpose, cmpConsentSource)
                }
            }
        } catch (e: JSONException) {
            LogManager.logIfInternalEnabled(
                CMP_MANAGER_STORE, "Could not updatePurposeConsents: $e", LogManager.Level.ERROR
            )
        }
    }
}
