/*
 * Picks the best media file of an ad response and builds the matching renderer for it.
 * createRenderer hands the picker two callbacks that turn blocked and invalid candidates into
 * tracking events, only when the tag response says reporting should be sampled. The chosen file's
 * lower-cased MIME type then selects a video, static image or HTML renderer. When no file is
 * picked, or its type is in none of the three sets, a RendererException with code 403 is thrown
 * carrying the ad's error tracking URLs.
 */
package com.zalnenor.android.min;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

public class MediaRendererFactory {

	public static MediaRendererFactory create(
			@NonNull MediaFilePicker mediaFilePicker) {
		return new MediaRendererFactory(mediaFilePicker);
	}

	@NonNull public final MediaPicker adContext;

	/**
	 * createRenderer casts this field to MediaFilePicker, so a caller using this constructor
	 * directly must pass one; create always does.
	 */
	public MediaRendererFactory(@NonNull MediaPicker adContext) {
		this.adContext = adContext;
	}

	public MediaRenderer createRenderer(AdResponse ad, Context context, ValueProvider<String> placementIdProvider, String adRequestId,
			Listener<Boolean> audioStateListener, Runnable videoReadyListener, Listener<AdError> errorListener, Observable<AdContainer> bindableVisibilityState,
			Listener<TrackedEvent> eventListener, Runnable onClosed) throws RendererException {

		Listener<MediaFileCandidate> blockedListener =
				file -> reportBlocked(ad, eventListener, placementIdProvider, adRequestId, file);

		BiListener<MediaFileCandidate, String> invalidListener = (file, reason) -> {
			if (ad.getTagResponse().getReportingShouldSample()) {
				eventListener.onValue(new MediaFileRejectedEvent(placementIdProvider.get(), adRequestId, ad.getTagResponse(), file, reason));
			}
		};

		MediaFile bestAsset = ((MediaFilePicker) adContext).pickBestAsset(ad, blockedListener, invalidListener);

		if (bestAsset == null) {
			Exception e;
			// Tells apart an ad with no media files at all from one whose every file was rejected
			// by the picker.
			if (ad.creative.getMediaFiles().isEmpty()){
				e = new Exception("the ad has no media files");
			} else{
				e = new Exception("all media files were blocked or invalid");
			}

			// The error tracking URLs stored under AdOwner.error are mapped to their URL strings,
			// with an empty list as the fallback value.
			throw new RendererException(e, null, placementIdProvider.get(), adRequestId, ad.getTagResponse(),
					Optionals.mapOr((List) ad.creative.getTrackingEvents().get(AdOwner.error), MediaRendererFactory::mapCodes, Collections.emptyList()), 403);
		}
		MediaRenderer renderer;

		// Lower-casing makes the match case-insensitive, e.g. "Video/MP4" is looked up as
		// "video/mp4". A type found in several sets is taken as video first, then image, then
		// HTML.
		String mime = bestAsset.getMimeType().toLowerCase();
		if (MediaFilePicker.videoMimeTypes.contains(mime)) {
			Logger2.log("MediaRendererFactory", "creating VideoRenderer");
			renderer = new VideoPlayer(context, ad, bestAsset, placementIdProvider, adRequestId, audioStateListener, videoReadyListener, errorListener, eventListener);
		}
		else if (MediaFilePicker.imageMimeTypes.contains(mime)) {
			Logger2.log("MediaRendererFactory", "creating ImageRenderer");
			renderer = new StaticImageAd(context, ad, bestAsset, placementIdProvider, adRequestId, audioStateListener, videoReadyListener, errorListener, bindableVisibilityState, eventListener);
		}
		else if (MediaFilePicker.htmlMimeTypes.contains(mime)) {
			Logger2.log("MediaRendererFactory", "creating HtmlRenderer");
			renderer = new FullScreenAdView(context, ad, bestAsset, placementIdProvider, adRequestId, audioStateListener, videoReadyListener, errorListener, bindableVisibilityState, eventListener, onClosed);
		}
		else{
			// The unsupported asset's toString is passed along so the error shows which file was
			// chosen.
			throw new RendererException(new IllegalArgumentException("MIME type not supported"), bestAsset.toString(),
					placementIdProvider.get(), adRequestId, ad.getTagResponse(),
					Optionals.mapOr((List) ad.creative.getTrackingEvents().get(AdOwner.error), MediaRendererFactory::mapIds, Collections.emptyList()), 403);
		}
		return renderer;
	}

	public static void reportBlocked(AdResponse ad, Listener<TrackedEvent> eventListener,
			ValueProvider<String> placementIdProvider, String adRequestId, MediaFileCandidate file) {
		if (ad.getTagResponse().getReportingShouldSample()) {
			eventListener.onValue(new VastAssetBlockedEvent(placementIdProvider.get(), adRequestId, ad.getTagResponse(), file.url));
		}
	}

	/**
	 * Turns a raw list of TrackingUrl objects into their URL strings via ChainedList.
	 */
	public static List mapCodes(List list) {
		return ChainedList.ofNullable(list).map((KeyExtractor<TrackingUrl, String>) TrackingUrl::getUrl).items;
	}

	public static List mapIds(List list) {
		return ChainedList.ofNullable(list).map((KeyExtractor<TrackingUrl, String>) TrackingUrl::getUrl).items;
	}
}
