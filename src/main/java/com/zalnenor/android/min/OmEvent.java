/*
 * Native event for an OM ad or media event. It has no asset and zero request delay and attempt. It
 * writes its kind, the VAST event name and an optional JSON payload into a NativeEvent builder.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.Models$NativeEvent;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.util.Collection;
import java.util.Collections;

import org.json.JSONObject;

public class OmEvent extends NativeEventBase {

	@NonNull
	public final OmEventType type;
	@NonNull
	public final VastEvent event;
	@Nullable
	public final JSONObject payload;

	public OmEvent(
		@NonNull String placementId,
		@NonNull String type,
		@NonNull Tags$GetNativeTagResponse tag,
		@NonNull OmEventType omEventType,
		@NonNull VastEvent event,
		@Nullable JSONObject payload
	) {
		// The String type goes to the base class, while the type field holds the OmEventType.
		super(placementId, type, tag, null, 0, 0);
		this.type = omEventType;
		this.event = event;
		this.payload = payload;
	}

	@Override
	public void fillEvent(Models$NativeEvent.Builder event) {
		super.fillEvent(event);
		// Any type other than AdEvent is written as the media event type.
		event.setType(type == OmEventType.AdEvent ? "verbose_om_ad_event" : "verbose_om_media_event");
		event.setEventName(NativeEventUtils.eventName(this.event));
		// The payload is serialized with toString only when present; otherwise that builder field
		// stays unset.
		if (payload != null) {
			event.setPayload(payload.toString());
		}
	}

	@Override
	@NonNull
	public VastEvent getAdSize() {
		// Returns the VAST event given at construction.
		return event;
	}

	@Override
	@NonNull
	public Collection<String> getKeywords() {
		return Collections.emptyList();
	}

	public enum OmEventType {
		AdEvent,
		MediaEvent
	}
}
