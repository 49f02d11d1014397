/*
 * Drives an Open Measurement ad session for one native video ad and forwards ad events to it.
 * Construction starts loading the measurement SDK with the tag's verification script URL; until
 * onOmidLoaded delivers a partner config, events are queued and the overlay view is only stored.
 * Once the session starts, the stored view is registered and queued events are replayed in arrival
 * order through dispatchEvent. onPlaybackReady moves to FINISHING, flushes the queue, and finishes
 * and drops the session, after which further events and load results are ignored.
 */
package com.zalnenor.android.min;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.iab.omid.library.feedad.adsession.AdEvents;
import com.iab.omid.library.feedad.adsession.AdSession;
import com.iab.omid.library.feedad.adsession.AdSessionConfiguration;
import com.iab.omid.library.feedad.adsession.AdSessionContext;
import com.iab.omid.library.feedad.adsession.CreativeType;
import com.iab.omid.library.feedad.adsession.ImpressionType;
import com.iab.omid.library.feedad.adsession.Owner;
import com.iab.omid.library.feedad.adsession.media.InteractionType;
import com.iab.omid.library.feedad.adsession.media.MediaEvents;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * OMID helper class to wrap tracking events.
 *
 *
 */
public class OmidTracker implements AdEventHandler {
    /**
     * PREPARING queues events, READY dispatches them at once, and FINISHING discards them along
     * with any late SDK load result.
     */
    public enum SessionState {
        PREPARING,
        READY,
        FINISHING
    }

    @NonNull
    public final Provider2<String> customReferenceSource;

    @NonNull
    public final String placementId;

    @NonNull
    public final TagSnapshot sourceInfo;

    @NonNull
    public final AdResponse adResponse;

    @NonNull public final Provider2<Float> volumeProvider;

    @NonNull public final UrlMap<String, URI> verificationUrls;

    @NonNull public final Listener<ErrorEvent> errorListener;
    @NonNull public final Listener<NativeSessionData> eventCallback;
    @Nullable public final String referenceData;

    /**
     * Null until the SDK loads and the session starts, and again after onPlaybackReady finishes
     * it; dispatchEvent drops events while it is null.
     */
    @Nullable
    public OmidSessionData omidSession;

    /**
     * Filled with addLast and drained with pop from the front, so replay keeps arrival order.
     */
    @NonNull public final Deque<NativeSessionData> pendingEvents;
    /**
     * Held weakly so the tracker does not keep the ad view alive; it starts out holding null.
     */
    @NonNull public WeakReference<View> adView;
    @NonNull public SessionState state;

    public OmidTracker(@NonNull Context context,
                @NonNull Provider2<String> customReferenceSource,
                @NonNull String placementId,
                @NonNull TagSnapshot sourceInfo,
                @NonNull AdResponse adResponse,
                @NonNull Provider2<Float> volumeProvider,
                @NonNull UrlMap<String, URI> verificationUrls,
                @NonNull Listener<ErrorEvent> errorEventListener,
                @NonNull Listener<NativeSessionData> eventCallback,
                @Nullable String referenceData) {
        this.customReferenceSource = customReferenceSource;
        this.placementId = placementId;
        this.sourceInfo = sourceInfo;
        this.adResponse = adResponse;
        this.volumeProvider = volumeProvider;
        this.verificationUrls = verificationUrls;
        this.errorListener = errorEventListener;
        this.eventCallback = eventCallback;
        this.referenceData = referenceData;

        // These are set before the SDK activation below because a malformed URL makes onOmidLoaded
        // run inside the constructor.
        this.pendingEvents = new ArrayDeque<>();
        this.adView = new WeakReference<>(null);
        this.state = SessionState.PREPARING;

        try {
            final URI verificationScript = new URI(adResponse.getTagResponse().getTag().getVerificationOmUrl());
            OmidSessionManager.getInstance().activate(context.getApplicationContext(), verificationScript, this::onOmidLoaded);
        } catch (URISyntaxException ex) {
            // A bad verification URL is reported through the same path as a failed SDK load, as an
            // error result.
            onOmidLoaded(new Result2<>(ex));
        }
    }

    /**
     * Ignored once finishing. Before a session exists the view is only stored, and it is registered
     * once the session starts. The view is registered only when it differs from the one last stored.
     */
    @Override
    public void setOverlayView(@Nullable View adView) {
        if (this.state == SessionState.FINISHING) {
            return;
        }

        if (this.omidSession == null) {
            this.adView = new WeakReference<>(adView);
            return;
        }

        final View old = WeakRefs.deref(this.adView);
        this.adView = new WeakReference<>(adView);

        if (old == null || !old.equals(adView)) {
            if (adView != null) {
                this.omidSession.adSession.registerAdView(adView);
            }
        }
    }

    public final void dispatchEvent(@NonNull NativeSessionData event) {
        if (this.omidSession == null) {
            return;
        }

        // Events without an AdOwner value carry nothing to map and are ignored.
        final AdOwner eventType = event.getAdSize();
        if (eventType == null) {
            return;
        }

        switch (eventType.ordinal()) {
            case 1:
                // Start passes the creative duration and the current volume, read at dispatch
                // time.
                this.omidSession.trackerHelper.start(this.omidSession.slot.creative.getDuration(), this.omidSession.volumeProvider.get());
                break;

            case 2:
                this.omidSession.trackerHelper.firstQuartile();
                break;

            case 3:
                this.omidSession.trackerHelper.midpoint();
                break;

            case 4:
                this.omidSession.trackerHelper.thirdQuartile();
                break;

            case 5:
                this.omidSession.trackerHelper.complete();
                break;

            case 6:
            case 7:
                // Both cases send a volume change, with the mute flag true only when the event's
                // value is AdOwner.mute.
                this.omidSession.trackerHelper.volumeChange(event.getAdSize() == AdOwner.mute, this.omidSession.volumeProvider.get());
                break;

            case 8:
                this.omidSession.trackerHelper.pause();
                break;

            case 10:
                this.omidSession.trackerHelper.resume();
                break;

            case 16:
                this.omidSession.trackerHelper.skipped();
                break;

            case 17:
                this.omidSession.trackerHelper.userInteraction(InteractionType.CLICK);
                break;

            case 22:
                this.omidSession.trackerHelper.impressionOccurred();
                break;

            case 35:
                // The load call receives VAST properties built from the session's slot by the
                // factory stored with the session.
                this.omidSession.trackerHelper.loaded(
                        this.omidSession.vastPropertiesFactory.apply(this.omidSession.slot)
                );
                break;

            default:
                break;
        }
    }

    public final void onOmidLoaded(@NonNull Result2<PartnerConfig> result) {
        // A load that completes after the tracker has finished must not open a new session.
        if (this.state == SessionState.FINISHING) {
            return;
        }

        if (result.value != null) {
            // READY is set before setup, so if setup throws below, later events go to
            // dispatchEvent and are dropped because no session exists.
            this.state = SessionState.READY;
            
            final PartnerConfig pc = result.value;

            try {
                final AdSessionContext asc = AdSessionContext.createNativeAdSessionContext(
                        pc.partner,
                        pc.name,
                        VastUtils.createVerificationScripts(sourceInfo, verificationUrls),
                        referenceData, null);

                // Video creative, with the impression counted at begin-to-render, native ownership
                // of impression and media events, and verification scripts not isolated.
                final AdSessionConfiguration asConfig = AdSessionConfiguration.createAdSessionConfiguration(
                        CreativeType.VIDEO,
                        ImpressionType.BEGIN_TO_RENDER,
                        Owner.NATIVE,
                        Owner.NATIVE,
                        false
                );

                final AdSession adSession = AdSession.createAdSession(asConfig, asc);
                final OmSessionEvents ome;
                
                // When the response asks for reporting samples, the events wrapper also receives
                // the reference source, placement id, tag response and event callback.
                if (this.adResponse.getTagResponse().getReportingShouldSample()) {
                    ome = new ReportingOmSessionEvents(
                            AdEvents.createAdEvents(adSession),
                            MediaEvents.createMediaEvents(adSession),
                            this.customReferenceSource,
                            this.placementId,
                            this.adResponse.getTagResponse(),
                            this.eventCallback
                    );

                } else {
                    ome = new OmSessionEvents(
                            AdEvents.createAdEvents(adSession),
                            MediaEvents.createMediaEvents(adSession)
                    );
                }

                this.omidSession = new OmidSessionData(adSession, this.adResponse, this.volumeProvider, VastUtils::createVastProperties, ome);

                // The session is started before the view is registered and the queued events are
                // replayed below.
                adSession.start();
            } catch (IllegalArgumentException ex) {
                // A setup failure is reported and returns before any view registration or replay.
                this.errorListener.accept(new ErrorEvent("cannot initialize OMID Sdk",
                        this.sourceInfo, 3, ex));

                return;
            }

            final View pendingView = WeakRefs.deref(this.adView);
            if (pendingView != null) {
                this.omidSession.adSession.registerAdView(pendingView);
            }

            // send pending events
            while (!this.pendingEvents.isEmpty()) {
                // Replay happens only after the session exists, because dispatchEvent drops events
                // without one.
                dispatchEvent(this.pendingEvents.pop());
            }
        } else if (result.error != null) {
            // A result carrying neither a value nor an error leaves the tracker in PREPARING,
            // still queuing events.
            this.errorListener.accept(new ErrorEvent("could not load OMID Sdk",
                    this.sourceInfo, 3, result.error));
        }
    }

    @Override
    public void onAdEvent(@NonNull NativeSessionData data) {
        if (this.state == SessionState.PREPARING) {
            this.pendingEvents.addLast(data);
        } else if (this.state == SessionState.READY) {
            this.dispatchEvent(data);
        }
    }

    @Override
    public void onPlaybackReady() {
        // Set first so any load result arriving later is ignored and new events are discarded.
        this.state = SessionState.FINISHING;

        if (this.omidSession != null) {
            // send pending events
            while (!this.pendingEvents.isEmpty()) {
                // Events queued before the session existed are delivered before the session is
                // finished.
                dispatchEvent(this.pendingEvents.pop());
            }

            this.omidSession.adSession.finish();
            this.omidSession = null;
        }
    }
}
