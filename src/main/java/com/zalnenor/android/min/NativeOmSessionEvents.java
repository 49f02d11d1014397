/*
 * Wraps OMID ad and media event objects so that each measurement call is also reported to a
 * listener. Every overridden callback first builds an OmEvent holding the current id from the
 * provider, the session id, the tag response, the event kind and optional JSON properties. It
 * hands that event to the listener and only then forwards the call to the OMID library. The loaded
 * and impression callbacks are tagged AdEvent; the playback and interaction callbacks are tagged
 * MediaEvent.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.Tags$GetNativeTagResponse;
import com.iab.omid.library.feedad.adsession.AdEvents;
import com.iab.omid.library.feedad.adsession.media.InteractionType;
import com.iab.omid.library.feedad.adsession.media.MediaEvents;
import com.iab.omid.library.feedad.adsession.media.VastProperties;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeOmSessionEvents extends OmSessionEvents {

    @NonNull
    public final ValueProvider<String> idProvider;

    @NonNull
    public final String sessionId;

    @NonNull
    public final Tags$GetNativeTagResponse response;

    @NonNull
    public final Listener<NativeSessionData> listener;

    public NativeOmSessionEvents(@NonNull final AdEvents adEvents, @NonNull final MediaEvents mediaEvents, @NonNull final ValueProvider<String> idProvider, @NonNull final String sessionId, @NonNull final Tags$GetNativeTagResponse response, @NonNull final Listener<NativeSessionData> listener) {
        super(adEvents, mediaEvents);
        this.idProvider = idProvider;
        this.sessionId = sessionId;
        this.response = response;
        this.listener = listener;
    }

    public final void sendEvent(@NonNull final OmEvent.OmEventType omEventType, @NonNull final AdOwner event, @Nullable final JSONObject properties) {
        // The id is fetched from the provider each time an event is sent, so a changed id appears
        // in later events.
        listener.accept(new OmEvent(idProvider.get(), sessionId, response, omEventType, event, properties));
    }

    @Override
    public void complete() {
        // The listener is told before the OMID call, so it still gets the event if that call
        // throws.
        sendEvent(OmEvent.OmEventType.MediaEvent, AdOwner.complete, null);
        mediaEvents.complete();
    }

    @Override
    public void firstQuartile() {
        sendEvent(OmEvent.OmEventType.MediaEvent, AdOwner.firstQuartile, null);
        mediaEvents.firstQuartile();
    }

    @Override
    public void impressionOccurred() {
        sendEvent(OmEvent.OmEventType.AdEvent, AdOwner.impression, null);
        adEvents.impressionOccurred();
    }

    @Override
    public void loaded(@NonNull final VastProperties vastProperties) {
        final JSONObject props = new JSONObject();
        try {
            // skipOffset is added only when the VAST properties have one; position is stored in
            // its string form and autoPlay as 1 or 0, so an autoplaying ad yields autoPlay=1.
            if (vastProperties.getSkipOffset() != null) {
                props.put("skipOffset", vastProperties.getSkipOffset().floatValue());
            }
            props.put("position", vastProperties.getPosition().toString());
            props.put("autoPlay", vastProperties.isAutoPlay() ? 1 : 0);
        } catch (JSONException e) {
            //ignore
        }
        // A JSONException is swallowed, so the event is still sent with whatever properties were
        // added before the failure.
        sendEvent(OmEvent.OmEventType.AdEvent, AdOwner.loaded, props);
        adEvents.loaded(vastProperties);
    }

    @Override
    public void midpoint() {
        sendEvent(OmEvent.OmEventType.MediaEvent, AdOwner.midpoint, null);
        mediaEvents.midpoint();
    }

    @Override
    public void pause() {
        sendEvent(OmEvent.OmEventType.MediaEvent, AdOwner.pause, null);
        mediaEvents.pause();
    }

    @Override
    public void resume() {
        sendEvent(OmEvent.OmEventType.MediaEvent, AdOwner.resume, null);
        mediaEvents.resume();
    }

    @Override
    public void skipped() {
        sendEvent(OmEvent.OmEventType.MediaEvent, AdOwner.skip, null);
        mediaEvents.skipped();
    }

    @Override
    public void start(final float duration, final float mediaPlayerVolume) {
        final JSONObject props = new JSONObject();
        try {
            props.put("duration", duration);
            props.put("mediaPlayerVolume", mediaPlayerVolume);
        } catch (JSONException e) {
            //ignore
        }
        sendEvent(OmEvent.OmEventType.MediaEvent, AdOwner.start, props);
        mediaEvents.start(duration, mediaPlayerVolume);
    }

    @Override
    public void thirdQuartile() {
        sendEvent(OmEvent.OmEventType.MediaEvent, AdOwner.thirdQuartile, null);
        mediaEvents.thirdQuartile();
    }

    @Override
    public void userInteraction(final InteractionType interactionType) {
        // Every interaction type is reported to the listener as a click; only the OMID call
        // receives the actual type.
        sendEvent(OmEvent.OmEventType.MediaEvent, AdOwner.click, null);
        mediaEvents.adUserInteraction(interactionType);
    }

    @Override
    public void volumeChange(final boolean mute, final float newVolume) {
        final JSONObject props = new JSONObject();
        try {
            props.put("volumeChangeTo", newVolume);
        } catch (JSONException e) {
            //ignore
        }
        // The mute flag only chooses between the mute and unmute event names; the OMID call
        // receives just the new volume.
        sendEvent(OmEvent.OmEventType.MediaEvent, mute ? AdOwner.mute : AdOwner.unmute, props);
        mediaEvents.volumeChange(newVolume);
    }
}
