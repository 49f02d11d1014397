/*
 * Reads TCF v1 consent values stored as preference strings and answers whether a purpose or vendor
 * is allowed. Getters wrap each stored string in an Optional that is absent when the key is
 * missing. The is...Allowed checks take those Optionals and read the string as '0'/'1' characters
 * indexed from 1. ToObserve names the keys whose changes PrivacyManagerV2 logs.
 */
package com.k.basemanager.Privacy;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.List;

public class TCFV1Manager {
	private final static String IAB_GDPR_SUBJECT = "IABConsent_SubjectToGDPR";
	private final static String IAB_CONSENT_STRING = "IABConsent_ConsentString";
	private final static String IAB_PARSED_PURPOSE = "IABConsent_ParsedPurposeConsents";
	private final static String IAB_PARSED_VENDOR = "IABConsent_ParsedVendorConsents";
	private final static String IAB_CMP_PRESENT = "IABConsent_CMPPresent";

	public List ToObserve() {
		return Arrays.asList(IAB_CONSENT_STRING, IAB_PARSED_PURPOSE, IAB_PARSED_VENDOR);
	}

	@NonNull
	public boolean doesGDPRApplies(Optional gdprApplies) {
		if (gdprApplies.isPresent()) {
			// Only the exact string "1" counts; "0", any other text, or an absent value gives
			// false.
			return ((String) gdprApplies.get()).equals("1");
		}
		return false;
	}

	@NonNull
	public Optional getConsentString(@NonNull SharedPreferences sp) {
		return Optional.fromNullable(sp.getString(IAB_CONSENT_STRING, null));
	}

	@NonNull
	public Optional getGDPRApplies(@NonNull SharedPreferences sp) {
		return Optional.fromNullable(sp.getString(IAB_GDPR_SUBJECT, null));
	}

	@NonNull
	public Optional getParsedPurposes(@NonNull SharedPreferences sp) {
		return Optional.fromNullable(sp.getString(IAB_PARSED_PURPOSE, null));
	}

	@NonNull
	public Optional getParsedVendors(@NonNull SharedPreferences sp) {
		return Optional.fromNullable(sp.getString(IAB_PARSED_VENDOR, null));
	}

	@NonNull
	public boolean hasCMPAvailable(@NonNull SharedPreferences sp) {
		return sp.getBoolean(IAB_CMP_PRESENT, false);
	}

	@NonNull
	public boolean isPurposeAllowed(Optional parsedPurposes, TCFV1.Purpose purpose) {
		if (parsedPurposes.isPresent()) {
			String purposes = (String) parsedPurposes.get();
			// Ids are 1-based, so purpose 1 reads charAt(0). A string "10" with purpose id 3 has
			// length 2 and returns false.
			if (purposes.length() < purpose.getId()) return false;

			if (purposes.charAt(purpose.getId() - 1) == '1') {
				return true;
			}
		}
		return false;
	}

	@NonNull
	public boolean isVendorAllowed(Optional parsedVendors, int vendorId) {
		if (parsedVendors.isPresent()) {
			String vendors = (String) parsedVendors.get();
			// Vendor 569 needs at least 569 characters and reads index 568; a shorter string means
			// no consent.
			if (vendors.length() < vendorId) return false;
			if (vendors.charAt(vendorId - 1) == '1') {
				return true;
			}
		}
		return false;
	}
}
