/*
 * Reads the device's advertising ID info from Google Play services and packs it, together with the
 * privacy manager, into TrackingParameters. call() marks tracking as allowed when
 * limit-ad-tracking is off and maps the advertising ID through KIdentifierUtils.getKIDfromAaid. On
 * any exception it logs the message and returns parameters carrying the fixed identifier literal.
 * Being a Callable, it can be submitted to an executor; getAdvertisingIdInfo blocks and throws if
 * it is called on the main thread.
 */
package com.k.basemanager.Privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.common.base.Optional;
import com.k.basemanager.Logger;

import java.util.concurrent.Callable;

public class DeviceTrackingParametersTask implements Callable<TrackingParameters> {

    @NonNull private Context mContext;
    @NonNull private Logger mLogger;
    @NonNull private PrivacyManagerV2 mPrivacyManager;

    public DeviceTrackingParametersTask(@NonNull Context context, @NonNull Logger logger, @NonNull PrivacyManagerV2 privacyManager) {
        // Only the context is checked; the logger and privacy manager are stored as given.
        if (context == null) {
            throw new IllegalArgumentException("context is missing");
        }
        mContext = context;
        mLogger = logger;
        mPrivacyManager = privacyManager;
    }

    @Override
    public TrackingParameters call() {
        // Declared outside the try so the catch paths can pass it along. It stays false unless the
        // failure came after the limit-ad-tracking flag was read.
        boolean trackingAllowed = false;
        try {

            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);

            trackingAllowed = !adInfo.isLimitAdTrackingEnabled();

            // A null advertising ID yields an absent Optional, and the mapping is applied only to
            // a non-null ID.
            Optional<String> kairosID = Optional.fromNullable(adInfo.getId())
                    .transform(id -> KIdentifierUtils.getKIDfromAaid(id));

            return new TrackingParameters(trackingAllowed, mPrivacyManager, kairosID);

        } catch (GooglePlayServicesRepairableException e) {
            mLogger.e(e.getMessage());
            return new TrackingParameters(trackingAllowed, mPrivacyManager,
                Optional.of("00000000-0000-0000-0000-000000000000"));
        }
        catch (Exception e) {
            mLogger.e(e.getMessage());
            return new TrackingParameters(trackingAllowed, mPrivacyManager,
                Optional.<String>of("00000000-0000-0000-0000-000000000000"));
        }
    }

}
