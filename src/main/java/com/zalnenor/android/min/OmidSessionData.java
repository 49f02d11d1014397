/*
 * Holds, in final fields set once by the constructor, an Open Measurement ad session together with
 * the ad response it measures, a volume source, a function that maps the ad response to
 * VastProperties, and the session event helper, so they travel as one unit.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.iab.omid.library.feedad.adsession.AdSession;
import com.iab.omid.library.feedad.adsession.media.VastProperties;

public class OmidSessionData {

    @NonNull
    public final AdSession adSession;
    @NonNull
    public final AdResponse slot;
    @NonNull
    public final Provider2<Float> volumeProvider;
    @NonNull
    public final KeyExtractor<AdResponse, VastProperties> vastPropertiesFactory;
    @NonNull
    public final OmSessionEvents trackerHelper;


    /**
     * The videoPropertiesFactory parameter is stored as vastPropertiesFactory; apart from the
     * annotations, nothing checks for null.
     */
    public OmidSessionData(@NonNull AdSession adSession, @NonNull AdResponse slot, @NonNull Provider2<Float> volumeProvider, @NonNull KeyExtractor<AdResponse, VastProperties> videoPropertiesFactory, @NonNull OmSessionEvents trackerHelper) {
        this.adSession = adSession;
        this.slot = slot;
        this.volumeProvider = volumeProvider;
        this.vastPropertiesFactory = videoPropertiesFactory;
        this.trackerHelper = trackerHelper;
    }

}
