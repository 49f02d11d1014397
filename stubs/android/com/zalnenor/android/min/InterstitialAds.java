// Stand-in for the zalnenor ad SDK's interstitial entry point, which the first commit lacks: its
// Delegate shows a presenter, closing the screen when the ad has finished.
package com.zalnenor.android.min;

import android.content.Context;

import com.zalnenor.android.InterstitialAdPlaybackListener;
import com.zalnenor.android.InterstitialAdPresenter;

public final class InterstitialAds {

    public static final class Delegate {
        public static void show(InterstitialAdPresenter presenter, Context context, InterstitialAdPlaybackListener listener) {
            presenter.show(context, listener, true);
        }
    }
}
