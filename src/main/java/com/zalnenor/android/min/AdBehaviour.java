/*
 * Turns playback state, ad tag configuration, audio state and player visibility into integer bit
 * sets. The three flag methods read the same kinds of input: a PlaybackState, the AdResponse's tag
 * config and, for two of them, the AudioModeController's current state. None of them stores
 * anything. The bit values match those that AdController.applyBehaviour acts on: 1 pauses, 2
 * resumes, 4 mutes, 8 unmutes, 16 plays, 32 and 1024 flush, 128 pauses viewability tracking and
 * 256 refreshes the display config.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.AudioMode;
import com.zalnenor.proto.AudioResetMode;
import com.zalnenor.proto.BackgroundMode;
import com.zalnenor.proto.Models$TagConfig;

/**
 * Computes behaviour flags.
 */
public class AdBehaviour {
    /**
     * Returns 0 unless the state is PLAYING. With trigger 1 and a tag whose audio mode is neither
     * audible variant, bit 4 is added. A view that is not visible enough can still count as
     * viewable when the background mode lets playback continue, either always or while audio is
     * AUDIBLE. A viewable result then adds one bit: 32 with no response, 1024 once AdTiming says
     * the ad was viewed long enough since lastStart, and 2 otherwise.
     */
    public int computeFlags(int trigger, @Nullable PlaybackState state, @NonNull AudioModeController audioController, @Nullable PlayerView playerView,
                     @Nullable AdResponse response, long lastStart) {
        int flags = 0;
        if (state != null && state.getStatus() == PlaybackStatus.PLAYING) {
            Models$TagConfig tag = response == null ? null : response.getTagResponse().getTag().getConfig();
            if (trigger == 1 && tag != null && !EnumUtils.isOneOf(tag.getAudioMode(),
                    new AudioMode[]{AudioMode.AudioModeAudible, AudioMode.AudioModeRetainAudible})) {
                flags |= 4;
            }
            // Check for viewability.
            boolean isViewable = playerView != null && isViewable(playerView, response);
            // With no response this fallback is skipped, so the 32 branch below is reached only
            // with a player view that is at least 100% visible, the default threshold in
            // isViewable.
            if (!isViewable && response != null) {
                BackgroundMode mode = response.getTagResponse().getTag().getConfig().getBackgroundMode();
                AudioModeController.AudioState audioState = audioController.state.get();
                isViewable = (mode == BackgroundMode.BackgroundModeContinue)
                        || (mode == BackgroundMode.BackgroundModeContinueIfAudible && audioState == AudioModeController.AudioState.AUDIBLE);
            }
            if (isViewable) {
                if (response == null) {
                    flags |= 0x20;
                } else if (AdTiming.isViewedLongEnough(lastStart, response)) {
                    flags |= 0x400;
                } else {
                    flags |= 2;
                }
            }
        }
        return flags;
    }

    public static boolean isViewable(@NonNull PlayerView playerView, @Nullable AdResponse response) {
        // Without a response the threshold is 100, so only a fully visible view qualifies. With a
        // configured 50, a view at 49.5 fails and one at 50 passes.
        final float playerMinVisible = response == null ? 100.0f : response.getTagResponse().getTag().getConfig().getViewabilityAreaPercentage();
        return playerView.getVisibleAreaPercentage() >= playerMinVisible;
    }

    /**
     * Gets flags for the player.
     *
     * @param state The playback state.
     * @return A set of flags.
     */
    public int computeBehaviourFlags(@Nullable PlaybackState state,
                              @Nullable AdResponse response, long lastStart) {
        // 256 is the base result. It stays when the status ordinal is 1 or matches no case.
        int flags = 256;
        if (state == null) {
            return 256;
        }
        // Branches on the ordinal of the playback status.
        switch (state.getStatus().ordinal()) {
            case 1:
                SdkLogger.debug("AdBehaviour", "view appeared in state 2");
                break;
            // Ordinal 2 with a response gives 272, which is 256 plus 16. Under applyBehaviour this
            // refreshes the display config and starts play.
            case 2:
                if (response != null) {
                    SdkLogger.debug("AdBehaviour", "view appeared in state 3");
                    flags = 272;
                }
                break;
            case 3:
                SdkLogger.debug("AdBehaviour", "view appeared in state 1");
                if (response != null) {
                    BackgroundMode backgroundMode = response.getTagResponse().getTag().getConfig().getBackgroundMode();
                    if (backgroundMode == BackgroundMode.BackgroundModeContinueFlush) {
                        // Flushing and the viewed-long-enough case return at once, so neither 256
                        // nor 2 is added.
                        return 32;
                    }
                    if (AdTiming.isViewedLongEnough(lastStart, response)) {
                        return 1024;
                    }
                    // Branches on the ordinal of the audio reset mode.
                    switch (response.getTagResponse().getTag().getConfig().getAudioResetMode().ordinal()) {
                        // Reset mode ordinal 1 gives 264 (256 plus 8) and ordinal 2 gives 260 (256
                        // plus 4). After the |= 2 below these become 266 and 262. Any other
                        // ordinal keeps 256, which ends as 258.
                        case 1:
                            flags = 264;
                            break;
                        case 2:
                            flags = 260;
                            break;
                        default:
                            break;
                    }
                }
                // Bit 2 is added even when there is no response, giving 258 in that case.
                flags |= 2;
                break;
            default:
                break;
        }
        return flags;
    }

    /**
     * Gets flags for the player.
     *
     * @param state The playback state.
     * @return A set of flags.
     */
    public int computeBackgroundFlags(@Nullable PlaybackState state, @NonNull AudioModeController audioController,
                                      @Nullable AdResponse response) {
        // 128 alone is the result when the status is not PLAYING or there is no ad.
        if (state == null || state.getStatus() != PlaybackStatus.PLAYING || response == null) {
            return 128;
        }
        BackgroundMode mode = response.getTagResponse().getTag().getConfig().getBackgroundMode();
        AudioModeController.AudioState audioState = audioController.state.get();
        // BackgroundModeFlush always flushes.
        if (mode == BackgroundMode.BackgroundModeFlush) {
            // 160 is 128 plus 32.
            return 160;
        }
        // BackgroundModePause always pauses.
        if (mode != BackgroundMode.BackgroundModePause
                // BackgroundModeContinueIfAudible pauses when muted.
                && (mode != BackgroundMode.BackgroundModeContinueIfAudible || audioState != AudioModeController.AudioState.MUTED)
                // BackgroundModeContinueIfViewable continues if the ad is visible.
                && (mode != BackgroundMode.BackgroundModeContinueIfViewable || state.isViewable())) {
            // Reached when playback may continue in the background. Any other mode, or a failed
            // condition, falls through to 129, which is 128 plus 1.
            AudioResetMode resetMode = response.getTagResponse().getTag().getConfig().getAudioResetMode();
            boolean muteAudio = (mode == BackgroundMode.BackgroundModeContinue || mode == BackgroundMode.BackgroundModeContinueFlush
                    || (mode == BackgroundMode.BackgroundModeContinueIfAudible && audioState == AudioModeController.AudioState.AUDIBLE))
                    && resetMode == AudioResetMode.AudioResetModeMuted;
            // Bit 4 is added only when the tag resets audio to muted and audio may still be
            // audible in this mode, giving 132. ContinueIfViewable never adds it.
            return muteAudio ? 132 : 128;
        }
        return 129;
    }
}
