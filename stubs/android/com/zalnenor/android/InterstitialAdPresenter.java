// Stand-in for the zalnenor ad SDK's interstitial presenter interface, which the first commit lacks.
package com.zalnenor.android;

import android.content.Context;

public interface InterstitialAdPresenter {
    void show(Context context, InterstitialAdPlaybackListener listener);

    void show(Context context, InterstitialAdPlaybackListener listener, boolean closeOnFinish);
}
