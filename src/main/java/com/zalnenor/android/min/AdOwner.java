package com.zalnenor.android.min;

import androidx.annotation.Nullable;

/**
 * Possible events an advertiser might be interested in.
 */
public enum AdOwner {
    creativeView,
    start,
    midpoint,
    firstQuartile,
    thirdQuartile,
    complete,
    mute,
    unmute,
    pause,
    rewind,
    resume,
    fullscreen,
    expand,
    collapse,
    acceptInvitation,
    close,
    impression,
    click,
    error,
    exitFullscreen,
    acceptInvitationLinear,
    closeLinear,
    skip,
    progress,
    viewable,
    notViewable,
    playerExpand,
    playerCollapse,
    timeSpentViewing,
    otherAdInteraction,
    adExpand,
    adCollapse,
    minimize,
    overlayViewDuration,
    verificationNotExecuted,
    /**
     * fromName matches these constant names exactly, so renaming a constant changes which strings
     * resolve.
     */
    loaded;

    /**
     * @return the event with the given name, or null if there is none.
     */
    @Nullable
    public static AdOwner fromName(final String name) {
        // valueOf is case-sensitive, and an unknown name returns null. A null name makes valueOf
        // throw NullPointerException, which is not caught here.
        try {
            return AdOwner.valueOf(name);
        } catch (final IllegalArgumentException ignore) {
            return null;
        }
    }
}
