/*
 * Drives one ad session: it starts playback, turns bit flags into player, audio and state changes,
 * keeps one viewability tracker, configures the player view's overlay, and reports clickout, skip
 * and audio events. The ad, view, placement id and state are read through providers and holders on
 * each call rather than kept in fields. play() sets the state to PLAYING, replaces the viewability
 * tracker and loads the ad. The new tracker is handed applyBehaviour as its callback, and that
 * method can pause tracking, refresh the display config, skip or flush. Events go to eventSink
 * with the limit and window read from trackerProvider at that moment.
 */
package com.zalnenor.android.min;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.ErrorReason;
import com.zalnenor.proto.Models$TagConfig;
import com.zalnenor.proto.PrimaryClickAction;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Controls an {@link AdPlayer} and the viewability tracking of the shown ad.
 */
public class AdController {
    @NonNull
    public final ValueProvider<String> placementIdProvider;
    @NonNull
    public final ValueHolder<PlaybackState> stateHolder;
    @NonNull
    public final AudioModeController audioController;
    @NonNull
    public final WatchedValue<RateLimiter.RateState> trackerProvider;
    @NonNull
    public final ValueProvider<AdResponse> adProvider;
    @NonNull
    public final AdPlayer player;
    @NonNull
    public final ValueProvider<PlayerView> playerViewProvider;
    @NonNull
    public final Listener<NativeSessionData> eventSink;
    @NonNull
    public final KeyExtractor<Tags$GetNativeTagResponse, UriFactory> urlMacroResolverFactory;
    @NonNull
    public final ValueProvider<Float> visibleAreaProvider;
    @NonNull
    public final String requestId;
    /**
     * Replaced on each startViewabilityTracking call and null before the first one. The stop and
     * pause methods act on it only when it is present.
     */
    @Nullable
    public ViewabilityTracker viewabilityTracker;

    /**
     * Creates a new {@link AdController}.
     *
     * @param placementIdProvider     Provides the placement id.
     * @param eventSink               An event listener.
     * @param urlMacroResolverFactory A URL resolver factory.
     * @param requestId               The request id.
     */
    public AdController(@NonNull ValueProvider<String> placementIdProvider,
                 @NonNull ValueHolder<PlaybackState> stateHolder, @NonNull AudioModeController audioController,
                 @NonNull WatchedValue<RateLimiter.RateState> trackerProvider, @NonNull ValueProvider<AdResponse> adProvider,
                 @NonNull Listener<NativeSessionData> eventSink, @NonNull ValueProvider<PlayerView> playerViewProvider,
                 @NonNull AdPlayer player, @NonNull KeyExtractor<Tags$GetNativeTagResponse, UriFactory> urlMacroResolverFactory,
                 @NonNull String requestId) {
        this.placementIdProvider = placementIdProvider;
        this.audioController = audioController;
        this.stateHolder = stateHolder;
        this.trackerProvider = trackerProvider;
        this.adProvider = adProvider;
        this.eventSink = eventSink;
        this.playerViewProvider = playerViewProvider;
        // Reports 0 visible area while no player view is attached, so the tracker reads 0 rather
        // than needing a view.
        this.visibleAreaProvider = () -> {
            PlayerView playerView = playerViewProvider.get();
            return playerView == null ? 0.0f : playerView.getVisibleAreaPercentage();
        };
        this.player = player;
        this.urlMacroResolverFactory = urlMacroResolverFactory;
        this.requestId = requestId;
    }

    private void openClickout(@NonNull String placementId, @NonNull AdPlacementData placement,
                             @NonNull Tags$GetNativeTagResponse tagResponse,
                             @NonNull UriFactory uriFactory,
                             @NonNull View v) {
        // The clickout is reported before the URL is examined, so it is counted even when the
        // placement has no clickout URL or the URL fails to build.
        this.trackClickout(placementId, placement, tagResponse);
        String clickoutUrl = placement.getClickoutUrl();
        if (clickoutUrl != null) {
            try {
                // Macros in the clickout URL are filled in according to the tag's unknown-macro
                // mode before the result is turned into an Android Uri.
                URI uri = uriFactory.buildUri(clickoutUrl,
                        MacroMode.fromProto(tagResponse.getTag().getConfig().getUnknownMacros()));
                Uri parsedUri = Uri.parse(uri.toString());
                Context context = v.getContext();
                Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
                // Nothing is started when no installed activity handles the VIEW intent, which
                // avoids ActivityNotFoundException from startActivity.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    if (!(context instanceof Activity)) {
                        // Outside Activity Context, need to set task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                }
            } catch (URISyntaxException ex) {
                // A malformed URL is reported as a ClickoutFailure only for sampled responses.
                // Otherwise the click does nothing more.
                if (tagResponse.getReportingShouldSample()) {
                    this.eventSink.onEvent(new ClickoutFailure(placementId, requestId, tagResponse, ex,
                            ErrorReason.ErrorReasonAndroidSpecific, clickoutUrl));
                }
            }
        }
    }

    /**
     * Each bit is tested on its own in a fixed order, so one call can run several actions. For
     * example, 266 (256 + 8 + 2) unmutes, resumes and then refreshes the display config. If bits 8
     * and 4 are both set, the mute runs last and wins; with bits 2 and 1, the pause follows the
     * resume.
     */
    public void applyBehaviour(int flags) {
        if (hasFlag(flags, 8)) {
            audioController.setState(AudioModeController.AudioState.AUDIBLE);
        }
        if (hasFlag(flags, 4)) {
            audioController.setState(AudioModeController.AudioState.MUTED);
        }
        if (hasFlag(flags, 2)) {
            player.resume();
        }
        if (hasFlag(flags, 1)) {
            player.pause();
        }
        if (hasFlag(flags, 16)) {
            play();
        }
        if (hasFlag(flags, 32)) {
            player.flush(false);
        }
        if (hasFlag(flags, 64)) {
            // Keeps the current viewability while switching the status to WAITING. With no state,
            // the new state is recorded as not viewable.
            PlaybackState state = stateHolder.getValue();
            boolean isViewable = false;
            if (state != null) {
                state.getStatus();
                isViewable = state.isViewable();
            }
            stateHolder.setValue(new SessionState(
                    PlaybackStatus.WAITING, isViewable));
        }
        if (hasFlag(flags, 128)) {
            this.pauseViewability();
        }
        if (hasFlag(flags, 256)) {
            this.updateDisplayConfig();
        }
        if (hasFlag(flags, 512)) {
            this.skipAd();
        }
        if (hasFlag(flags, 1024)) {
            this.player.flush(true);
        }
    }

    public static boolean hasFlag(int flags, int flag) {
        // Requires every bit of flag to be set, so a multi-bit flag such as 3 matches only when
        // both 1 and 2 are present. A flag of 0 always matches.
        return (flags & flag) == flag;
    }

    private void trackAdResponse(@NonNull AdResponse response) {
        this.trackClickout(placementIdProvider.get(), response.placement, response.getTagResponse());
    }

    /**
     * Does nothing when no ad is available. The audio mode is updated and the state set to PLAYING
     * before tracking and loading start. The load callback reports through trackAdResponse with
     * the response captured here.
     */
    public void play() {
        AdResponse response = adProvider.get();
        if (response != null) {
            this.audioController.updateAudioMode(response);
            PlaybackState state = stateHolder.getValue();
            boolean isViewable = false;
            if (state != null) {
                state.getStatus();
                isViewable = state.isViewable();
            }
            stateHolder.setValue(new SessionState(PlaybackStatus.PLAYING, isViewable));
            this.startViewabilityTracking(response);
            player.load(placementIdProvider, response, requestId, () -> this.trackAdResponse(response));
        }
    }

    /**
     * The skip event is sent only when both a placement id and an ad exist, but the player is
     * closed in every case.
     */
    public void skipAd() {
        String placementId = placementIdProvider.get();
        AdResponse response = adProvider.get();
        NativeAsset asset = this.player.asset;
        if (placementId != null && response != null) {
            eventSink.onEvent(new NativeAdTracker(placementId, requestId, response.getTagResponse(),
                    AdOwner.skip, response.placement, asset, trackerProvider.get().limit, trackerProvider.get().window, false));
        }
        this.player.close();
    }

    public void stopViewability() {
        Optionals.ifPresent(viewabilityTracker, ViewabilityTracker::stop);
    }

    public void pauseViewability() {
        Optionals.ifPresent(viewabilityTracker, ViewabilityTracker::pause);
    }

    /**
     * The previous tracker is stopped before it is replaced, since otherwise it would be dropped
     * without being stopped. The new one takes its area, duration and cumulative settings from the
     * tag config, and its flags are routed into applyBehaviour.
     */
    public void startViewabilityTracking(AdResponse response) {
        Models$TagConfig tag = response.getTagResponse().getTag().getConfig();
        Optionals.ifPresent(viewabilityTracker, ViewabilityTracker::stop);
        this.viewabilityTracker = new ViewabilityTracker(tag.getViewabilityTrackingAreaPercentage(), tag.getViewabilityDuration(), tag.getViewabilityTrackingCumulative(),
                this.visibleAreaProvider, this::applyBehaviour, trackerProvider);
    }

    /**
     * Needs both a player view and an ad; otherwise it leaves the view untouched.
     */
    public void updateDisplayConfig() {
        PlayerView playerView = playerViewProvider.get();
        AdResponse adResponse = adProvider.get();
        if (playerView != null && adResponse != null) {
            final String placementId = playerView.getPlacementId();
            final AdPlacementData placement = adResponse.placement;
            final Tags$GetNativeTagResponse tagResponse = adResponse.getTagResponse();
            final UriFactory uriFactory = this.urlMacroResolverFactory.extract(tagResponse);
            Models$TagConfig config = adResponse.getTagResponse().getTag().getConfig();
            final String clickoutText = Localization.findLocalized(Locale.getDefault(), config.getClickoutFormatsMap());
            final String countdownText = Localization.findLocalized(Locale.getDefault(), config.getCountdownFormatsMap());
            final boolean isSkippable = SkipUtils.isSkippable(adResponse);
            // A non-skippable ad gets an empty text here, so the skip fallback below applies only
            // when the ad is skippable and no localized text is found.
            final String skippableCountdownText = isSkippable ? Localization.findLocalized(Locale.getDefault(), config.getSkippableCountdownFormatsMap()) : "";
            boolean isClickoutVisible = config.getClickoutVisible();
            boolean showCountdown = config.getCountdown();
            // The clickout is offered only when the tag enables it and the placement has a URL.
            boolean showClickout = config.getClickout() && (adResponse.placement.getClickoutUrl() != null);
            PrimaryClickAction primaryClick = config.getPrimaryClickAction();
            boolean showMute = config.getMuteable();
            DisplayConfig config2 = new DisplayConfig(showCountdown, isClickoutVisible, showMute, isSkippable,
                    clickoutText != null ? clickoutText : DisplayConfig.defaults().clickoutFallback,
                    countdownText != null ? countdownText : DisplayConfig.defaults().countdownFallback,
                    skippableCountdownText != null ? skippableCountdownText : DisplayConfig.defaults().skipFallback,
                    adResponse.placement.getDurationMs(), showClickout, primaryClick);
            playerView.setDisplayConfiguration(config2);
            // The listener is cleared when there is no clickout, so a listener set by an earlier
            // call for another ad cannot open its old URL.
            if (config2.hasClickout()) {
                playerView.getBtnMore().setOnClickListener(v -> this.openClickout(placementId, placement, tagResponse, uriFactory, v));
            } else {
                playerView.getBtnMore().setOnClickListener(null);
            }
        }
    }


    /**
     * Keeps the current status and viewability (IDLE and viewable with no state). The
     * audio event is sent only when an ad is present.
     */
    public void onAudioChanged(Boolean isMuted) {
        AdResponse response = adProvider.get();
        PlaybackState state = stateHolder.getValue();
        PlaybackStatus stateValue = PlaybackStatus.IDLE;
        boolean isViewable = true;
        if (state != null) {
            stateValue = state.getStatus();
            isViewable = state.isViewable();
        }
        stateHolder.setValue(new SessionState(
                stateValue, isViewable));
        // isMuted is reported as given, together with the player's current asset and the limit and
        // window read now.
        if (response != null) {
            this.eventSink.onEvent(new AudioEvent(isMuted, this.requestId, this.placementIdProvider.get(),
                    response.getTagResponse(), response.placement, this.player.asset,
                    trackerProvider.get().limit, trackerProvider.get().window));
        }
    }

    /**
     * Sends a ClickoutEvent with the player's current asset and the limit and window read from
     * trackerProvider at call time. It is used both for user clickouts and from the load callback
     * set up in play.
     */
    public void trackClickout(String placementId, AdPlacementData placementData, Tags$GetNativeTagResponse tagResponse) {
        eventSink.onEvent(new ClickoutEvent(
                placementId, requestId, tagResponse, placementData, this.player.asset,
                trackerProvider.get().limit, trackerProvider.get().window));
    }
}
