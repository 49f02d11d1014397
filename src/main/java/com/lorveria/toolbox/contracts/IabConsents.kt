/*
 * Declares the queries a consent source must answer for the IAB consent framework: whether GDPR
 * applies, the raw and parsed consent strings, and per-ID checks for vendors, purposes, stacks and
 * special features.
 */
package com.lorveria.toolbox.contracts

import android.content.Context

interface IabConsents {
    fun isSubjectToGDPR(context: Context): Boolean
    fun getIABConsentString(context: Context): String?
    fun getIABParsedVendorConsents(context: Context): String?
    fun getIABParsedPurposeConsents(context: Context): String?
    fun isConsentGivenForIABVendor(context: Context, vendorId: Int): Boolean
    fun isConsentGivenForIABPurpose(context: Context, purposeId: Int): Boolean
    fun isIABSpecialFeatureOptedIn(context: Context, featureId: Int): Boolean
    fun isLegitimateInterestGivenForIABPurpose(context: Context, purposeId: Int): Boolean
    fun isLegitimateInterestGivenForIABVendor(context: Context, vendorId: Int): Boolean
    fun isConsentGivenForIABStack(context: Context, iabId: Int): Boolean
}
