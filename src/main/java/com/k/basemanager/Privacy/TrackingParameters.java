/*
 * Bundles the ad-tracking flag, an optional client id and the privacy manager so they travel
 * together. The getters return the fields set by the constructor.
 */
package com.k.basemanager.Privacy;

import androidx.annotation.NonNull;

import com.google.common.base.Optional;

public class TrackingParameters {
	public Optional mClientd;
	public boolean mAdTrackingEnabled;
	public PrivacyManagerV2 mPrivacyManager;

	public TrackingParameters(@NonNull boolean adTrackingEnabled, @NonNull PrivacyManagerV2 privacyManager, @NonNull Optional clientId) {
		mPrivacyManager = privacyManager;
		mAdTrackingEnabled = adTrackingEnabled;
		mClientd = clientId;
	}

	public Optional getClientID() {
		return mClientd;
	}

	public PrivacyManagerV2 getPrivacyManager() {
		return mPrivacyManager;
	}

	public boolean hasADTrackingEnable() {
		return mAdTrackingEnabled;
	}
}
