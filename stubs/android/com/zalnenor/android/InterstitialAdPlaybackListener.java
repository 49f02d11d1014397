// Stand-in for the zalnenor ad SDK's interstitial playback callbacks, which the first commit lacks.
package com.zalnenor.android;

public interface InterstitialAdPlaybackListener extends StandaloneAdPlaybackListener {
    void onCanceled();
}
