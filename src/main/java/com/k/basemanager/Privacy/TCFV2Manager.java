/*
 * Reads TCF v2 values stored in the default preferences and answers purpose, vendor and
 * special-feature checks. String values come back as Optionals that are absent when the key is
 * missing. Integer values fall back to defaults instead: 0 for CMP id, CMP version, policy
 * version, purpose-one treatment and non-standard stacks, and 1 for gdprApplies. The three
 * is...Allowed methods share one rule, reading a string as '0'/'1' characters indexed from 1.
 * PrivacyManagerV2 feeds them the vendor and purpose strings fetched here.
 */
package com.k.basemanager.Privacy;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.List;

public class TCFV2Manager {
	private final static String IABTCF_CMP_ID = "IABTCF_CmpSdkID";
	private final static String IABTCF_CMP_VERSION = "IABTCF_CmpSdkVersion";
	private final static String IABTCF_POLICY_VERSION = "IABTCF_PolicyVersion";
	private final static String IABTCF_GDPR_APPLIES = "IABTCF_gdprApplies";
	private final static String IABTCF_PUB_CC = "IABTCF_PublisherCC";
	private final static String IABTCF_PUBLISHER_CUSTOM_PURPOSE_CONSENTS = "IABTCF_PublisherCustomPurposesConsents";
	private final static String IABTCF_PUBLISHER_CUSTOM_PURPOSE_LEG_INT = "IABTCF_PublisherCustomPurposesLegitimateInterests";
	private final static String IABTCF_PUB_RESTRICTIONS = "IABTCF_PublisherRestrictions";
	private final static String IABTCF_PURPOSE_CONSENTS = "IABTCF_PurposeConsents";
	private final static String IABTCF_PURPOSE_LEG_INT = "IABTCF_PurposeLegitimateInterests";
	private final static String IABTCF_PURPOSE_ONE = "IABTCF_PurposeOneTreatment";
	private final static String IABTCF_PUBLISHER_CONSENT = "IABTCF_PublisherConsent";
	private final static String IABTCF_TCSTRING = "IABTCF_TCString";
	private final static String IABTCF_VENDOR_CONSENTS = "IABTCF_VendorConsents";
	private final static String IABTCF_PUBLISHER_LEG_INT = "IABTCF_PublisherLegitimateInterests";
	private final static String IABTCF_VENDOR_LEG_INT = "IABTCF_VendorLegitimateInterests";
	private final static String IABTCF_NON_STANDARD_STACK = "IABTCF_UseNonStandardStacks";
	private final static String IABTCF_SPECIAL_FEATURES = "IABTCF_SpecialFeaturesOptIns";

	/**
	 * Publisher, legitimate-interest and restriction keys are not listed, so writes to them are
	 * not logged, though PrivacyManagerV2 still recomputes consent on any key.
	 */
	public List ToObserve() {
		return Arrays.asList(IABTCF_TCSTRING, IABTCF_VENDOR_CONSENTS, IABTCF_PURPOSE_CONSENTS, IABTCF_SPECIAL_FEATURES);
	}

	@NonNull
	public boolean doesTCFGDPRApplies(Optional gdprApplies) {
		if (gdprApplies.isPresent()) {
			// Compares against the String "1", so only a held String "1" returns true; any other
			// value, including a non-String one, gives false.
			return "1".equals(gdprApplies.get());
		}
		return false;
	}

	@NonNull
	public int getCMPId(@NonNull SharedPreferences sp) {
		// Returns 0 when no id has been written.
		return sp.getInt(IABTCF_CMP_ID, 0);
	}

	@NonNull
	public int getCMPVersion(@NonNull SharedPreferences sp) {
		return sp.getInt(IABTCF_CMP_VERSION, 0);
	}

	@NonNull
	public int getTCFGDPRApplies(@NonNull SharedPreferences sp) {
		// Unlike the other integer getters, a missing value defaults to 1 rather than 0.
		return sp.getInt(IABTCF_GDPR_APPLIES, 1);
	}

	@NonNull
	public int getTCFNonStandardStacks(@NonNull SharedPreferences sp) {
		return sp.getInt(IABTCF_NON_STANDARD_STACK, 0);
	}

	@NonNull
	public int getTCFPolicyVersion(@NonNull SharedPreferences sp) {
		return sp.getInt(IABTCF_POLICY_VERSION, 0);
	}

	@NonNull
	public Optional getTCFPublisherConsent(@NonNull SharedPreferences sp, TCFV2.Purpose purpose) {
		return Optional.fromNullable(sp.getString(IABTCF_PUBLISHER_CONSENT, null));
	}

	@NonNull
	public Optional getTCFPublisherCountryCode(@NonNull SharedPreferences sp) {
		return Optional.fromNullable(sp.getString(IABTCF_PUB_CC, null));
	}

	@NonNull
	public Optional getTCFPublisherCustomPurposeConsents(@NonNull SharedPreferences sp, TCFV2.Purpose purpose) {
		return Optional.fromNullable(sp.getString(IABTCF_PUBLISHER_CUSTOM_PURPOSE_CONSENTS, null));
	}

	@NonNull
	public Optional getTCFPublisherCustomPurposeLegitimateInterests(@NonNull SharedPreferences sp, TCFV2.Purpose purpose) {
		return Optional.fromNullable(sp.getString(IABTCF_PUBLISHER_CUSTOM_PURPOSE_LEG_INT, null));
	}

	@NonNull
	public Optional getTCFPublisherLegitimateInterests(@NonNull SharedPreferences sp, TCFV2.Purpose purpose) {
		return Optional.fromNullable(sp.getString(IABTCF_PUBLISHER_LEG_INT, null));
	}

	// Restriction keys carry the purpose id as suffix.
	@NonNull
	public Optional getTCFPublisherRestrictions(@NonNull SharedPreferences sp, TCFV2.Purpose purpose) {
		// Example: a purpose with id 2 reads key IABTCF_PublisherRestrictions2, and the result is
		// absent if that key was never written.
		return Optional.fromNullable(sp.getString(IABTCF_PUB_RESTRICTIONS + String.valueOf(purpose.getId()), null));
	}

	@NonNull
	public Optional getTCFPurposeConsents(@NonNull SharedPreferences sp) {
		return Optional.fromNullable(sp.getString(IABTCF_PURPOSE_CONSENTS, null));
	}

	@NonNull
	public Optional getTCFPurposeLegitimateInterests(@NonNull SharedPreferences sp) {
		return Optional.fromNullable(sp.getString(IABTCF_PURPOSE_LEG_INT, null));
	}

	@NonNull
	public int getTCFPurposeOne(@NonNull SharedPreferences sp) {
		// Returns 0 when the key is missing.
		return sp.getInt(IABTCF_PURPOSE_ONE, 0);
	}

	@NonNull
	public Optional getTCFSpecialFeaturesOptins(@NonNull SharedPreferences sp) {
		return Optional.fromNullable(sp.getString(IABTCF_SPECIAL_FEATURES, null));
	}

	@NonNull
	public Optional getTCFString(@NonNull SharedPreferences sp) {
		return Optional.fromNullable(sp.getString(IABTCF_TCSTRING, null));
	}

	@NonNull
	public Optional getTCFVendorConsents(@NonNull SharedPreferences sp) {
		return Optional.fromNullable(sp.getString(IABTCF_VENDOR_CONSENTS, null));
	}

	@NonNull
	public Optional getTCFVendorLegitimateInterests(@NonNull SharedPreferences sp) {
		return Optional.fromNullable(sp.getString(IABTCF_VENDOR_LEG_INT, null));
	}

	@NonNull
	public boolean isTCFPurposeAllowed(Optional purposesConsentsString, TCFV2.Purpose purpose) {
		if (purposesConsentsString.isPresent()) {
			String purposes = (String) purposesConsentsString.get();
			// Purpose 1 reads charAt(0), and a string shorter than the id returns false, e.g. "11"
			// with id 3.
			if (purposes.length() < purpose.getId()) return false;
			if (purposes.charAt(purpose.getId() - 1) == '1') {
				return true;
			}
		}
		return false;
	}

	@NonNull
	public boolean isTCFSpecialFeatureAllowed(Optional specialFeaturesOptins, TCFV2.SpecialFeature feature) {
		if (specialFeaturesOptins.isPresent()) {
			String specialFeatures = (String) specialFeaturesOptins.get();
			// Special-feature ids index the opt-in string the same way, so feature 1 reads the
			// first character.
			if (specialFeatures.length() < feature.getId()) return false;
			if (specialFeatures.charAt(feature.getId() - 1) == '1') {
				return true;
			}
		}
		return false;
	}

	@NonNull
	public boolean isTCFVendorAllowed(Optional parsedVendors, int vendorId) {
		if (parsedVendors.isPresent()) {
			String vendors = (String) parsedVendors.get();
			// For vendor 569 the string must hold at least 569 characters and index 568 must be
			// '1'; a missing key also gives false.
			if (vendors.length() < vendorId) return false;
			if (vendors.charAt(vendorId - 1) == '1') {
				return true;
			}
		}
		return false;
	}
}
