// Stand-in for the zalnenor ad SDK's playback callbacks of a stand-alone ad view, which the first commit lacks.
package com.zalnenor.android;

public interface StandaloneAdPlaybackListener {
    void onError(FeedAdError error);

    void onOpened();

    void onPlacementComplete();

    void onSkipped();
}
