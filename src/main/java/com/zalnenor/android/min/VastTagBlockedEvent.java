/*
 * Ad event recording a blocked VAST tag URL, built on BaseAdEvent with null and zero for the
 * remaining constructor arguments.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.proto.Models$NativeEvent;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;

public class VastTagBlockedEvent extends BaseAdEvent {
    @NonNull
    public final URI blockedUrl;

    public VastTagBlockedEvent(@NonNull String adId, @NonNull String placementGroupId, @NonNull Tags$GetNativeTagResponse tagResponse, @NonNull URI blockedUrl) {
        super(adId, placementGroupId, tagResponse, null, 0, 0);
        this.blockedUrl = blockedUrl;
    }

    @Override
    public void fillEvent(Models$NativeEvent.Builder builder) {
        // Base fields are filled first, then this event's type and the blocked URL are set, so
        // they take precedence over any base values.
        super.fillEvent(builder);
        builder.setType("verbose_vast_tag_blocked");

        builder.setUrl(this.blockedUrl.toString());
    }

    @NonNull
    @Override
    public Collection<String> getKeywords() {
        return Collections.emptyList();
    }
}
