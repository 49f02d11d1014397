/*
 * Drives one ad request from VAST response to view binding. The VastRequest built in the
 * constructor reports back into onVastResponse and onError. An accepted ad is recorded, cached and
 * announced with a loaded event, and player behaviour flags are set through a DefaultAdController.
 * Two sessions gate the work: sessionGuard, created as a child of visibilityChecker, lets only the
 * first response through. visibilityChecker is invalidated by release or a failed required
 * verification, and that stops view, tracking and playback handling. A view that arrives before
 * the ad is held in pendingView and replayed once the response lands; views are only held by weak
 * references.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.android.core.SdkCore;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

public class RequestDelegate {

    public final @NonNull Observer2<AdResponseState> responseHolder;
    public final @NonNull AtomicReference<String> placementId;
    public final @NonNull String adRequestId;
    public final @NonNull PlayableAdController adEnvironment;
    public final @NonNull Listener<AdError> adEventSink;
    public final @NonNull VastRequest requestFactory;
    public final @NonNull AudioModeController viewStateSource;
    public final @NonNull VerificationSessionFactory nativeAdFactory;
    public final @NonNull AdBehaviour sessionValidator;
    public final @NonNull KeyExtractor<Tags$GetNativeTagResponse, UriFactory> tagMapper;

    public final @NonNull Session visibilityChecker;

    public final @NonNull Session sessionGuard;

    public final AdController playerController;
    public @Nullable WeakReference<BaseAdView> pendingView;
    public @Nullable WeakReference<BaseAdView> visibleView;
    public @Nullable AdResponse currentAd;
    public int loadTimeout;
    public final @NonNull EventDispatcher eventDispatcher;
    public @Nullable AdEventHandler adSession;
    public @Nullable Listener<TrackedEvent> adListener;
    public Listener<BasePlayer.PlayState> playbackListener;


    public RequestDelegate(@NonNull Observer2<AdResponseState> responseStore,
                           @NonNull String placementId, @NonNull String adRequestId,
                           @NonNull PlayableAdController adEnvironment,
                           @NonNull EventDispatcher eventDispatcher,
                           @NonNull Listener<AdError> adEventSink,
                           @NonNull BiMapper<Listener<AdResponse>, Listener<AdError>, VastRequest> requestFactorySource,
                           @NonNull AudioModeController viewStateSource,
                           @NonNull VerificationSessionFactory adFactory,
                           @NonNull Observable<RateLimiter.RateState> adRate,
                           @NonNull AdBehaviour sessionValidator,
                           @NonNull KeyExtractor<Tags$GetNativeTagResponse, UriFactory> tagMapper,
                           int loadTimeout, @Nullable BaseAdView visibleView) {


        this.responseHolder = responseStore;
        // Held in an AtomicReference because attachView can switch it to a view's placement id,
        // and the suppliers built from placementId::get read the current value.
        this.placementId = new AtomicReference<>(placementId);
        this.adRequestId = adRequestId;
        this.adEnvironment = adEnvironment;
        this.adEventSink = adEventSink;
        // The callbacks are bound here, so the VastRequest reports into onVastResponse and into
        // onError, the latter through the ListenerWrappers wrapper.
        this.requestFactory = requestFactorySource.apply(this::onVastResponse,
                ListenerWrappers.wrap((Listener<AdError>) this::onError));
        this.viewStateSource = viewStateSource;
        this.nativeAdFactory = adFactory;
        this.sessionValidator = sessionValidator;
        this.tagMapper = tagMapper;
        this.loadTimeout = loadTimeout;
        this.eventDispatcher = eventDispatcher;

        visibilityChecker = new SessionBuilder().build();
        // sessionGuard is invalidated on the first VAST response, so a second response is dropped.
        // visibilityChecker stays valid until release or a failed required verification.
        sessionGuard = visibilityChecker.createChild();

        pendingView = null;

        // The listener is kept in a field so the same instance can later be removed, both in
        // release and once playback starts.
        playbackListener = this::onPlaybackStateChanged;
        ((Observer2<BasePlayer.PlayState>) adEnvironment.getPlayState()).addListener(playbackListener);

        if (visibleView != null) {
            this.visibleView = new WeakReference<>(visibleView);
        }

        // The controller gets the placement id as a supplier, so it sees changes made later by
        // attachView.
        playerController = new DefaultAdController(this.placementId::get, responseStore, viewStateSource, adRate,
                this::trackEvent, eventDispatcher, this::getVisibleAdView, adEnvironment, tagMapper,
                adRequestId);
    }

    private Float computeVisibilityScore() {
        // The score is 1 when the audio state is present and audible, and 0 otherwise.
        return (Boolean) Optionals.mapOr((AudioModeController.AudioState) viewStateSource.state.get(),
                AudioModeController.AudioState::isAudible, Boolean.FALSE) ? 1F : 0F;
    }

    private AdContainer getVisibleAdView() {
        return WeakRefs.deref(visibleView);
    }

    public @Nullable AdResponse getCurrentAd() {
        return currentAd;
    }

    public final void onVastResponse(final AdResponse ad) {
        Logger2.log("RequestDelegate", "vast response: " + ad.getTagResponse().getTag().getId());

        // Only the first response passes, because invalidating the guard right away makes every
        // later or duplicate response return here.
        if (!sessionGuard.isValid()) {
            Logger2.log("RequestDelegate", "vast response: request session expired");
            return;
        }
        sessionGuard.invalidate();

        currentAd = ad;

        // If a request record is cached under this request id, it is replaced by a copy carrying
        // the tag response and creative.
        Optionals.ifPresent(AdCache.getInstance().get(adRequestId), rq -> cacheAdResponse(ad, rq));

        SdkCore.getInstance().listener.onAdLoaded(placementId.get());

        WakeLockHolder.getInstance();
        eventDispatcher.dispatch(new AdLoadedEvent(placementId.get(), adRequestId, ad.getTagResponse()), null);

        // 272 when the ad autoplays or is already shown in a viewable ad view, 64 otherwise
        AdContainer visible = WeakRefs.deref(visibleView);
        int requiredFlags = !ad.getTagResponse().getTag().getConfig().getAutoplay()
                && (visible == null || !AdBehaviour.isViewable(visible, ad)) ? 64 : 272;
        playerController.applyBehaviour(requiredFlags);

        // A view reported before the ad arrived is handled now, ahead of bindAd.
        final BaseAdView view = WeakRefs.deref(pendingView);
        if (view != null) {
            onViewChanged(view);
        }

        bindAd(ad);
    }

    public final void onError(final AdError error) {
        // Once a response has been accepted the guard is invalid, so errors arriving after that
        // are not forwarded.
        if (sessionGuard.isValid()) {
            adEventSink.onValue(error);
        }
    }

    public final void bindAd(@NonNull AdResponse a) {
        ValueProvider<Float> sv = this::computeVisibilityScore;

        // The verifications receive the audibility score supplier and the URI factory derived from
        // the tag response, and their errors feed back into onError.
        AdEventHandler nativeAd = this.nativeAdFactory
                .createVerifications(placementId::get, adRequestId, a, sv,
                        tagMapper.apply(a.getTagResponse()), this::onError, eventDispatcher);

        adSession = nativeAd;

        // The handler's onEvent is registered with the dispatcher and kept in adListener, so
        // release can remove the same instance.
        adListener = nativeAd::onEvent;
        eventDispatcher.listeners.add(adListener);
    }

    public void onViewChanged(BaseAdView view) {
        if (currentAd != null) {
            pendingView = null;

            // A viewable view is attached. Otherwise, if it is the view currently shown for a
            // matching placement, it is detached, the player switches to the background flags and
            // invisibility is reported.
            if (AdBehaviour.isViewable(view, currentAd)) {
                attachView(view);
            } else if (visibilityChecker.isValid() && isPlacementMatch(view.getPlacementId())
                    && visibleView != null && visibleView.get() == view) {
                Logger2.log("RequestDelegate", "ad view became invisible");

                visibleView = null;

                int requiredFlags = sessionValidator.computeBackgroundFlags(
                        responseHolder.getFirst(), viewStateSource, currentAd);
                playerController.applyBehaviour(requiredFlags);
                reportVisibility(false);
            }

            if (adSession != null){
                adSession.setOverlayView(view);
            }
        } else {
            // Before the ad arrives only the most recent view is remembered; earlier ones are
            // overwritten.
            pendingView = new WeakReference<>(view);
        }
    }

    public void release() {
        // Stops playback callbacks and invalidates the visibility session, so later view, tracking
        // and playback callbacks do nothing. It then pauses viewability and removes the dispatcher
        // listener before notifying and dropping the handler.
        adEnvironment.playState.removeListener(playbackListener);
        visibilityChecker.invalidate();
        playerController.pauseViewability();

        if (adSession != null) {
            if (adListener != null) {
                eventDispatcher.listeners.remove(adListener);
                adListener = null;
            }
            adSession.onPlaybackReady();
            adSession = null;
        }
    }

    public final void attachView(BaseAdView view) {
        if (visibilityChecker.isValid() && isPlacementMatch(view.getPlacementId())) {
            // Re-attaching the view that is already shown returns early, so flags and a visibility
            // event are not sent twice.
            if (visibleView != null && visibleView.get() == view) {
                return;
            }

            visibleView = new WeakReference<>(view);

            // Adopts the view's placement id, which may be one of the ad's group placement ids,
            // and rewrites the cached request record with it.
            placementId.set(view.getPlacementId());

            Optionals.ifPresent(AdCache.getInstance().get(adRequestId), this::cacheResponse);

            int requiredFlags = sessionValidator.computeBehaviourFlags(responseHolder.getFirst(),
                    currentAd, adEnvironment.getViewState());
            playerController.applyBehaviour(requiredFlags);
            reportVisibility(true);

        }
    }

    private void cacheResponse(AdRequestRecord request) {
        AdCache cache = AdCache.getInstance();
        AdRequestBuilder builder = new AdRequestBuilder(request);
        builder.placementId = placementId.get();
        cache.put(adRequestId, builder.build());
    }

    private void cacheAdResponse(AdResponse ad, AdRequestRecord request) {
        AdCache cache = AdCache.getInstance();
        AdRequestBuilder builder = new AdRequestBuilder(request);
        builder.tagResponse = ad.getTagResponse();
        builder.creative = ad.creative;
        cache.put(adRequestId, builder.build());
    }

    public boolean isPlacementMatch(@Nullable String placementId) {
        if (placementId != null) {
            // Matches the own placement id, or any id in the ad's group placement list. Before an
            // ad arrives only the own id counts, and null never matches.
            return this.placementId.get().equals(placementId) || (currentAd != null &&
                    currentAd.getTagResponse().getGroupPlacementIdsList().contains(placementId));
        } else {
            return false;
        }
    }

    public final void trackEvent(VerificationResult event) {
        if (visibilityChecker.isValid() && currentAd != null) {
            eventDispatcher.dispatch(new VerificationNotExecutedEvent(placementId.get(),
                    adRequestId, currentAd.getTagResponse(), event.vendor, event.reasonCode), null);

            // Reason code 1 is the only code that does not fail a required verification. Any other
            // code reports a VerificationError and invalidates the visibility session, which stops
            // further tracking.
            if (currentAd.getTagResponse().getTag().getVerificationRequired() && event.reasonCode != 1) {
                adEventSink.onValue(new VerificationError(event, placementId.get(), adRequestId, currentAd.getTagResponse()));
                visibilityChecker.invalidate();
            }
        }
    }

    public final void reportVisibility(boolean autoplayIsActive) {
        if (this.currentAd != null) {
            final long playerPosition = adEnvironment.position;
            final int playerFormat = adEnvironment.playerState.current.get().format;
            // Sends the player position, current player format and the creative duration cast to
            // int.
            final int totalDuration = (int) currentAd.creative.getDuration();

            eventDispatcher.dispatch(new VisibilityUpdateEvent(placementId.get(), adRequestId,
                    currentAd.getTagResponse(), playerPosition, playerFormat, totalDuration,
                    autoplayIsActive), null);
        }
    }

    public final void onPlaybackStateChanged(final BasePlayer.PlayState playbackState) {
        // Playback states are handled only while the visibility session is valid.
        visibilityChecker.runIfValid(() -> onPlaybackState(playbackState));
    }

    private void onPlaybackState(BasePlayer.PlayState state) {
        if (state == BasePlayer.PlayState.PLAYING) {
            // On the first PLAYING state the listener removes itself, so playback start is
            // reported once. The flag is true when a visible view is still referenced.
            adEnvironment.playState.removeListener(playbackListener);
            reportVisibility(WeakRefs.deref(visibleView) != null);
        }
    }
}
