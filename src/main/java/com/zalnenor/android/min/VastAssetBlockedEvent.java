/*
 * Describes a native event reporting that a VAST asset was blocked. It fills the base event
 * fields, then sets the event name verbose_vast_asset_blocked and the asset name, and it carries
 * no keywords.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.proto.Models$NativeEvent;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.util.Collection;
import java.util.Collections;

public class VastAssetBlockedEvent extends BaseAdEvent {
    @NonNull public final String assetName;

    public VastAssetBlockedEvent(@NonNull String sessionId, @NonNull String impressionId, @NonNull Tags$GetNativeTagResponse response, @NonNull String assetName) {
        // The remaining base arguments are fixed to null, 0 and 0 for this event.
        super(sessionId, impressionId, response,null,0,0);
        this.assetName = assetName;
    }

    @Override
    public void fillEvent(Models$NativeEvent.Builder builder) {
        super.fillEvent(builder);
        builder.setEventName("verbose_vast_asset_blocked");
        builder.setAssetName(assetName);
    }

    @NonNull
    @Override
    public Collection<java.lang.String> getKeywords() {
        return Collections.emptyList();
    }
}
