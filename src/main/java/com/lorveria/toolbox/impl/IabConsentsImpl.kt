/*
 * Implements the IAB consents contract by passing each query straight to ProximityKitFacade. No
 * state or cache is kept here. Every method hands its Context, and its Int id where it takes one,
 * to a facade call unchanged and returns that call's result as is. The String getters keep the
 * facade's nullable result, so callers must handle null.
 */
package com.lorveria.toolbox.impl

import android.annotation.SuppressLint
import android.content.Context
import com.lorveria.ProximityKitFacade
import com.lorveria.toolbox.contracts.IabConsents

/**
 * Implementation of iab consents contract
 */
@SuppressLint("VisibleForTests")
class IabConsentsImpl : IabConsents {
    /**
     * Returns null whenever the facade returns null, with no empty-string fallback.
     */
    override fun getIABConsentString(context: Context): String? =
        ProximityKitFacade.getIABConsentString(context)

    override fun getIABParsedPurposeConsents(context: Context): String? =
        ProximityKitFacade.getIABParsedPurposeConsents(context)

    override fun getIABParsedVendorConsents(context: Context): String? =
        ProximityKitFacade.getIABParsedVendorConsents(context)

    override fun isConsentGivenForIABPurpose(context: Context, id: Int): Boolean =
        ProximityKitFacade.isConsentGivenForIabPurposeId(context, id)

    override fun isConsentGivenForIABStack(context: Context, id: Int): Boolean =
        ProximityKitFacade.isConsentGivenForPurposeStack(context, id)

    override fun isConsentGivenForIABVendor(context: Context, id: Int): Boolean =
        ProximityKitFacade.isIabVendorConsentGiven(context, id)

    /**
     * Passes the id unchanged to the facade's isIabPurposeConsentGiven.
     */
    override fun isIABSpecialFeatureOptedIn(context: Context, id: Int): Boolean =
        ProximityKitFacade.isIabPurposeConsentGiven(context, id)

    /**
     * Passes the id unchanged to the facade's isConsentGivenForIABPurpose.
     */
    override fun isLegitimateInterestGivenForIABPurpose(context: Context, id: Int): Boolean =
        ProximityKitFacade.isConsentGivenForIABPurpose(context, id)

    override fun isLegitimateInterestGivenForIABVendor(context: Context, id: Int): Boolean =
        ProximityKitFacade.isConsentGivenForIABVendor(context, id)

    override fun isSubjectToGDPR(context: Context): Boolean =
        ProximityKitFacade.isSubjectToGDPR(context)
}
