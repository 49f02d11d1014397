/*
 * Turns the first RateState event with a non-negative count into one MediaProgressEvent for the ad
 * and its media file; the loaded flag suppresses every later event, and onFinish does nothing.
 */
package com.zalnenor.android.min;

public class ResponseListener implements StateObserver {

	public final AdResponse ad;
	public final String placementId, requestId;
	public final Listener<MediaProgressEvent> listener;
	public MediaFile format;
	public boolean loaded = false;

	public ResponseListener(AdResponse ad, String placementId, String requestId, Listener<MediaProgressEvent> listener, MediaFile format) {
		this.ad = ad;
		this.placementId = placementId;
		this.requestId = requestId;
		this.listener = listener;
		this.format = format;
	}

	@Override
	public void onEvent(Object data) {
		// The data is cast unchecked, so an event of another type throws ClassCastException.
		RateLimiter.RateState rateState = (RateLimiter.RateState) data;
		if (!loaded && rateState.count >= 0) {
			loaded = true;
			listener.onValue(new MediaProgressEvent(placementId, requestId, ad.getTagResponse(), ad.creative, format,
                    rateState.count, rateState.limit));
		}
	}

	@Override
	public void onFinish() {

	}
}
