/*
 * Holds one pair of Open Measurement AdEvents and MediaEvents objects and forwards each call to
 * one of them. loaded and impressionOccurred go to the ad events. Playback, quartile, volume and
 * interaction calls go to the media events. No state or order checks are added here, so callers
 * must issue calls in the order the Open Measurement SDK expects.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.iab.omid.library.feedad.adsession.AdEvents;
import com.iab.omid.library.feedad.adsession.media.InteractionType;
import com.iab.omid.library.feedad.adsession.media.MediaEvents;
import com.iab.omid.library.feedad.adsession.media.VastProperties;

public class OmSessionEvents {

	@NonNull
	public final AdEvents adEvents;
	@NonNull
	public final MediaEvents mediaEvents;

	public OmSessionEvents(@NonNull AdEvents adEvents, @NonNull MediaEvents mediaEvents) {
		this.adEvents = adEvents;
		this.mediaEvents = mediaEvents;
	}

	public void complete() {
		
		mediaEvents.complete();
	}

	public void start(float duration, float mediaPlayerVolume) {
		// Duration and player volume pass straight through to MediaEvents.start.
		mediaEvents.start(duration, mediaPlayerVolume);
	}

	public void userInteraction(InteractionType interactionType) {
		
		mediaEvents.adUserInteraction(interactionType);
	}

	public void loaded(@NonNull VastProperties vastProperties) {
		
		adEvents.loaded(vastProperties);
	}

	public void volumeChange(boolean muted, float volume) {
		
		mediaEvents.volumeChange(volume);
	}

	public void firstQuartile() {
		
		mediaEvents.firstQuartile();
	}

	public void impressionOccurred() {
		
		adEvents.impressionOccurred();
	}

	public void midpoint() {
		
		mediaEvents.midpoint();
	}

	public void pause() {
		
		mediaEvents.pause();
	}

	public void resume() {
		
		mediaEvents.resume();
	}

	public void skipped() {
		
		mediaEvents.skipped();
	}

	public void thirdQuartile() {
		
		mediaEvents.thirdQuartile();
	}
}
