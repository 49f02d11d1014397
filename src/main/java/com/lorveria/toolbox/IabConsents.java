/*
 * Declares checks on IAB consent, each taking an Android Context: yes/no answers for purposes,
 * stacks, vendors, special features and legitimate interest, plus the consent string, parsed
 * consents and whether GDPR applies.
 */
package com.lorveria.toolbox;

import android.content.Context;

public interface IabConsents {

  boolean isIABSpecialFeatureOptedIn(Context context, int purpose);

  boolean isConsentGivenForIABPurpose(Context context, int purpose);

  boolean isConsentGivenForIABStack(Context context, int stack);

  boolean isLegitimateInterestGivenForIABPurpose(Context context, int purpose);

  String getIABConsentString(Context context);

  String getIABParsedPurposeConsents(Context context);

  String getIABParsedVendorConsents(Context context);

  boolean isConsentGivenForIABVendor(Context context, int vendor);

  boolean isLegitimateInterestGivenForIABVendor(Context context, int vendor);

  boolean isSubjectToGDPR(Context context);
}
