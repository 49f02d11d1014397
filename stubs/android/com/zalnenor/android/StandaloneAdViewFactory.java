// Stand-in for the zalnenor ad SDK's factory of stand-alone ad views, which the first commit lacks.
package com.zalnenor.android;

import android.content.Context;
import android.view.View;

public interface StandaloneAdViewFactory<T extends View> {
    T createStandaloneAdView(Context context, StandaloneAdPlaybackListener listener);
}
