/*
 * Native event of type verbose_om_event_blocked that carries the name of the VastEvent held in
 * vendor, with no asset, zero delay and attempt, and no keywords.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.proto.Models$NativeEvent;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.util.Collection;
import java.util.Collections;

public class OmEventBlockedEvent extends NativeEventBase {

	@NonNull
	public final VastEvent vendor;

	public OmEventBlockedEvent(@NonNull String placementId, @NonNull String type, @NonNull Tags$GetNativeTagResponse tag, @NonNull VastEvent vendor) {
		super(placementId, type, tag, null, 0, 0);
		this.vendor = vendor;
	}

	@Override
	public void fillEvent(Models$NativeEvent.Builder event) {
		super.fillEvent(event);
		event.setType("verbose_om_event_blocked");
		// Named through eventName, so it follows the same vast_ prefix rule as OmEvent.
		event.setEventName(NativeEventUtils.eventName(vendor));
	}

	@NonNull
	@Override
	public Collection<String> getKeywords() {
		return Collections.emptyList();
	}
}
