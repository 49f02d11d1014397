/*
 * Decides whether an ad response is eligible: it needs a maximum ad duration and its tag must be
 * interstitial or standalone.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.proto.AdType;

public final class AdTypeUtils {

    public static boolean isEligible(@NonNull final AdResponse adResponse) {
        final long maxAdDuration = adResponse.timer.getDuration();
        // A timer duration of -1 means no maximum is set, so the response is never eligible,
        // whatever its ad type.
        if (maxAdDuration == -1) {
            // no max ad duration
            return false;
        }
        final AdType adType = adResponse.getTagResponse().getTag().getAdType();
        return EnumUtils.isOneOf(adType, new AdType[]{AdType.AdTypeInterstitial, AdType.AdTypeStandalone});
    }
}
