/*
 * Native event of type visibility_update that carries a visibility flag alongside the base fields
 * and has no keywords.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.Models$NativeEvent;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.util.Collection;
import java.util.Collections;

public class VisibilityUpdateEvent extends NativeEventBase {

	/**
	 * Public and non-final, so fillEvent writes whatever value the field holds when it runs.
	 */
	public boolean visible;

	public VisibilityUpdateEvent(
		@NonNull final String placementId,
		@NonNull final String type,
		@NonNull final Tags$GetNativeTagResponse tag,
		@Nullable final NativeAsset asset,
		final int requestDelay,
		final int requestAttempt,
		boolean visible
	) {
		super(placementId, type, tag, asset, requestDelay, requestAttempt);
		this.visible = visible;
	}

	@Override
	public void fillEvent(Models$NativeEvent.Builder event) {
		super.fillEvent(event);
		// Base fields are filled first, then the type and visible flag are set on the same
		// builder.
		event.setType("visibility_update").setVisible(visible);
	}

	@NonNull
	@Override
	public Collection<String> getKeywords() {
		return Collections.emptyList();
	}
}
