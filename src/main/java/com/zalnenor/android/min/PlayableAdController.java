/*
 * Extends the base ad controller with a playbackPending flag and two extra playback conditions:
 * per-ad FeedAdOptions that prevent playback, and any blockers registered with the global
 * PlaybackCoordinator.
 */
package com.zalnenor.android.min;

import android.content.Context;

import androidx.annotation.NonNull;

import com.zalnenor.android.FeedAdOptions;

public class PlayableAdController extends AdControllerBase {

    public FeedAdOptions options;
    public boolean playbackPending;

    public PlayableAdController(@NonNull Context ctx, @NonNull Observable<ViewTarget> viewRef, @NonNull Listener<ApiError> reportError,
                         @NonNull Listener<Boolean> fireAudioUpdate, @NonNull AdBehaviour adOptions, @NonNull Listener<String> fireAdBehaviourEvents,
                         @NonNull Listener<NativeSessionData> updateSession, @NonNull AudioModeController audioModeController,
                         @NonNull Listener<NativeAsset> onLoadAsset, @NonNull MediaRendererFactory factory) {
        super(ctx, viewRef, reportError, fireAudioUpdate, adOptions, fireAdBehaviourEvents, updateSession, audioModeController, onLoadAsset,factory);
    }

    @Override public void resetState() {
        super.resetState();
        // playbackPending is cleared after the base reset, so a reset controller does not carry
        // over a pending play.
        playbackPending = false;
    }

    @Override public boolean isReadyToPlay() {
        // All three conditions must hold: the base controller is ready, options are absent or do
        // not prevent playback, and the blocker collection is empty. A null options value counts
        // as allowing playback.
        return super.isReadyToPlay()
                && !(options != null && options.preventPlayback())
                && com.zalnenor.android.core.PlaybackCoordinator.getInstance().playbackBlockers.isEmpty();
    }

}
