/*
 * Computes one global tracking-consent flag from geo, TCF v1 and TCF v2 values kept in the default
 * preferences, and reports when that flag flips. The constructor seeds mHasConsent from
 * hasConsent() and then registers the instance as a preference listener. After that, every
 * preference write re-runs hasConsent() and posts a PrivacyEvent on the event bus, but only when
 * the result differs from the cached flag. It also records when the user was last asked for
 * tracking preferences.
 */
package com.k.basemanager.Privacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.common.base.Optional;
import com.google.common.eventbus.EventBus;
import com.k.basemanager.EventBus.PrivacyEvent;
import com.k.basemanager.Logger;

public class PrivacyManagerV2 implements SharedPreferences.OnSharedPreferenceChangeListener {
	protected SharedPreferences mSP;
	private boolean mHasConsent;
	protected EventBus mEventBus;
	protected Logger mLogger;
	GEOConsentManager mGcm;
	TCFV1Manager mTcf1 = new TCFV1Manager();
	TCFV2Manager mTcf2 = new TCFV2Manager();
	public final static String TRACKING_PREFERENCES_OPTIN_DATE = "com_k_tracking_preferences_optin_date";

	public PrivacyManagerV2(@NonNull Context context, @NonNull Logger logger, @NonNull EventBus eventBus) {
		mSP = PreferenceManager.getDefaultSharedPreferences(context);
		mLogger = logger;
		mEventBus = eventBus;
		mGcm = new GEOConsentManager(context);
		// Seeded before the listener is registered, so the first change event compares against the
		// state at startup.
		mHasConsent = hasConsent();
		mSP.registerOnSharedPreferenceChangeListener(this);
	}

	@NonNull
	public Optional getIABConsentString() {
		// When both strings are stored, the TCF v2 string wins, and v1 is only a fallback.
		Optional tcfv1String = mTcf1.getConsentString(mSP);
		Optional tcfv2String = mTcf2.getTCFString(mSP);
		if (tcfv2String.isPresent()) {
			return tcfv2String;
		} else if (tcfv1String.isPresent()) {
			return tcfv1String;
		}

		return Optional.absent();
	}

	@NonNull
	public boolean hasConsent() {
		boolean userAllowTcfV2 = false;
		boolean userAllowTcfv1 = false;

		boolean userAllowGeo = hasConsentGeoData() || hasConsentGeoMedia();

		// TCF v1 needs both the vendor bit for 569 and the storage-and-access purpose bit, so a
		// missing or too-short string on either side gives false.
		userAllowTcfv1 = mTcf1.isVendorAllowed(mTcf1.getParsedVendors(mSP), KAIROS_IAB_VENDOR_ID) && mTcf1.isPurposeAllowed(mTcf1.getParsedPurposes(mSP), TCFV1.Purpose.STORAGE_AND_ACCESS);

		userAllowTcfV2 = mTcf2.isTCFVendorAllowed(mTcf2.getTCFVendorConsents(mSP), KAIROS_IABV2_VENDOR_ID) && mTcf2.isTCFPurposeAllowed(mTcf2.getTCFPurposeConsents(mSP), TCFV2.Purpose.STORAGE_AND_ACCESS);

		// Consent is granted when any of the sources allows it.
		return userAllowGeo || userAllowTcfv1 || userAllowTcfV2;
	}

	@NonNull
	public boolean hasConsentGeoData() {
		return mGcm.isGEOPurposeAllowed(mSP, GEOConsent.Purpose.GEODATA, true);
	}

	@NonNull
	public boolean hasConsentGeoMedia() {
		return mGcm.isGEOPurposeAllowed(mSP, GEOConsent.Purpose.GEOMEDIA, true);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// The observe lists only choose what gets logged; any key change still reaches the consent
		// recomputation below. indexOf returns -1 for a null key.
		if (mGcm.ToObserve().indexOf(key) != -1) {
			mLogger.d("Geo consent changed for key: " + key);
		}
		if (mTcf1.ToObserve().indexOf(key) != -1) {
			mLogger.d("TCFV1 consent changed for key: " + key);
			mLogger.i("TCFV1 string: " + mTcf1.getConsentString(sp));
		}
		if (mTcf2.ToObserve().indexOf(key) != -1) {
			mLogger.d("TCFV2 consent changed for key: " + key);
			mLogger.i("TCFV2 string: " + mTcf2.getTCFString(sp));
		}

		boolean doesUserHaveConsent = hasConsent();
		// Only a real flip is posted, so writes that leave consent unchanged send no event.
		if (mHasConsent != doesUserHaveConsent) {
			mLogger.d("Global Consent has changed to: " + doesUserHaveConsent);
			mEventBus.post(doesUserHaveConsent ? new PrivacyEvent("yes") : new PrivacyEvent());
			mHasConsent = doesUserHaveConsent;
		}
	}

	static public int KAIROS_IABV2_VENDOR_ID = 569;
	static public int KAIROS_IAB_VENDOR_ID = 569;


	public void setTrackingGeoDataEnabled(@NonNull boolean isTracking) {
		mGcm.setKGeoDataConsent(mSP, isTracking);
	}

	public void setTrackingGeoMediaEnabled(@NonNull boolean isTracking) {
		mGcm.setKGeoMediaConsent(mSP, isTracking);
	}

	@NonNull
	public boolean shouldAskTrackingPreferences(long timeoutInTs) {
		// With nothing stored, the default 0 makes the elapsed time the whole current epoch in
		// milliseconds, so the check returns true. Example: a stored time 3,600,000 ms ago with a
		// timeout of 86,400,000 gives false.
		long lastInvocation = System.currentTimeMillis() - mSP.getLong(TRACKING_PREFERENCES_OPTIN_DATE, 0);
		return lastInvocation > timeoutInTs;
	}

	public void updatedAskTrackingPreferences() {
		mSP.edit().putLong(TRACKING_PREFERENCES_OPTIN_DATE, System.currentTimeMillis()).apply();
	}
}
