/*
 * Requests a VAST ad from a full tag URL supplied as the ad id. load keeps the text before the
 * first question mark as baseUrl and passes the next segment to the base load as the parameter
 * string. The three parameter hooks add nothing, because the tag carries its own parameters.
 * Instead, getParamsMap parses the string through the base and replaces each value that is exactly
 * one of the known bracketed macros with a live value. When no value is available, it removes the
 * parameter.
 */
package com.taltator.addapptr.internal.ad.vast

import android.app.Activity
import androidx.annotation.RestrictTo
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.NonIABConsent
import com.taltator.addapptr.VASTRequestParameters
import com.taltator.addapptr.internal.ConsentHelper
import com.taltator.addapptr.internal.ad.VASTAd
import com.taltator.addapptr.internal.http.AdRequestParams
import com.taltator.addapptr.internal.module.AdvertisingIdHelper

/**
 * Implementation of [VASTAd] for general use with VAST tags.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class GenericVastAd : VASTAd() {

    /**
     * Assigned only by a successful load. Reading it before that throws
     * UninitializedPropertyAccessException, because it is lateinit.
     */
    public override lateinit var baseUrl: String

    override fun load(activity: Activity, adId: String, size: BannerSize): Boolean {
        // adId may actually be a whole URL, however we need to divide base URL from parameters.
        val partsZero = "\\?".toRegex().split(adId, 0)
        // A string with no question mark gives one part, so the load fails with a listener notice
        // and returns false. For example, "host/vast?a=1" gives baseUrl "host/vast" and parameters
        // "a=1".
        return if (partsZero.size > 1) {
            baseUrl = partsZero[0]
            super.load(activity, partsZero[1], size)
        }
        else {
            notifyListenerThatAdFailedToLoad("Failed to parse URL for Generic VAST ad.")
            false
        }
    }

    override fun putDefaultRequestParameters(map: MutableMap<String, String?>) {
        // Default request requires nothing more
    }

    override fun putGeneralRequestParametersMap(map: MutableMap<String, String?>, generalRequestParams: VASTRequestParameters) {
        // General parameters are in the tag itself in this case.
    }

    override fun putSDKRequestParameters(map: MutableMap<String, String?>, adId: String?) {
        // SDK request parameters are in the tag itself in this case.
    }

    /**
     * Macros are matched against whole values only, so "x[random]" stays literal, and unknown
     * macros pass through unchanged.
     */
    override fun getParamsMap(params: String): HashMap<String, String> {
        val map = super.getParamsMap(params)
        // An explicit iterator lets entries be removed during the walk without a
        // ConcurrentModificationException.
        val it = map.iterator()

        // Replaces the macros in the tag's parameters with their actual values.
        while (it.hasNext()) {
            val entry = it.next()
            val value = entry.value
            // The userAgent macro stays in place when the http.agent property is null. Both geo
            // macros are always removed, and the advertisingId macro falls back to the zero UUID
            // when no id is known.
            when (value) {
                "[appName]" -> entry.setValue(getApplicationName(activity))
                "[appBundle]" -> entry.setValue(activity.applicationContext.packageName)
                "[ip]" -> entry.setValue(AdRequestParams.IP)
                "[userAgent]" -> System.getProperty("http.agent")?.also { ua -> entry.setValue(ua) }
                "[timestamp]" -> entry.setValue(System.currentTimeMillis().toString())
                "[geoLat]" -> it.remove()
                "[geoLong]" -> it.remove()
                "[limitAdTrackingBool]" -> entry.setValue(if (AdvertisingIdHelper.isLimitAdTrackingEnabled) "1" else "0")
                "[limitAdTrackingString]" -> entry.setValue(AdvertisingIdHelper.isLimitAdTrackingEnabled.toString())
                "[consentRequiredString]" -> entry.setValue(ConsentHelper.isConsentRequired.toString())
                "[consentRequiredBool]" -> entry.setValue(if (ConsentHelper.isConsentRequired) "1" else "0")
                "[consentDetailedString]" -> {
                    // A missing consent string removes the parameter rather than sending the raw
                    // macro.
                    ConsentHelper.consentString?.also { s -> entry.setValue(s) } ?: it.remove()
                }
                "[consentSimpleBool]" -> {
                    // UNKNOWN simple consent drops the parameter. The string variant below does
                    // the same, but sends true or false instead of 1 or 0.
                    when (ConsentHelper.simpleConsent) {
                        NonIABConsent.OBTAINED -> entry.setValue("1")
                        NonIABConsent.WITHHELD -> entry.setValue("0")
                        NonIABConsent.UNKNOWN -> it.remove()
                    }
                }
                "[consentSimpleString]" -> {
                    when (ConsentHelper.simpleConsent) {
                        NonIABConsent.OBTAINED -> entry.setValue("true")
                        NonIABConsent.WITHHELD -> entry.setValue("false")
                        NonIABConsent.UNKNOWN -> it.remove()
                    }
                }
                // The zero UUID stands in only where consent is required and withheld, as for DFP.
                "[advertisingId]" -> entry.setValue(
                    if (ConsentHelper.isConsentRequired && ConsentHelper.simpleConsent == NonIABConsent.WITHHELD) AdvertisingIdHelper.zeroUuid
                    else AdvertisingIdHelper.advertisingIdString ?: AdvertisingIdHelper.zeroUuid
                )
                "[random]" -> entry.setValue(randomValue.toString())
            }
        }

        // The same map instance is returned, edited in place.
        return map
    }
}
