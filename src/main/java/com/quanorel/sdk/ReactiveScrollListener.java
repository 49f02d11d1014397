/*
 * Forwards each RecyclerView scroll step to the ad's JavaScript as an MRAID call. The call carries
 * the configured start and end indices, the running scroll total and the latest step, the last two
 * in dp.
 */
package com.quanorel.sdk;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelia.visx.sdk.VisxAdSDKManager;
import com.zendelia.visx.sdk.adview.effect.ReactiveScrollingHandler;
import com.zendelia.visx.sdk.util.display.DisplayUtil;

public class ReactiveScrollListener extends RecyclerView.OnScrollListener {
    public final VisxAdSDKManager manager;
    public final int startIndex;
    public final int endIndex;

    public ReactiveScrollListener(VisxAdSDKManager manager, int startIndex, int endIndex) {
        this.manager = manager;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int touchedY = DisplayUtil.pxToDp(dy, manager.context);
        // The running total is a static field on ReactiveScrollingHandler, so every listener adds
        // to the same value. It grows even when no script is injected below.
        ReactiveScrollingHandler.totalScrollOffset += touchedY;
        // The script is sent only while the manager has both an anchor view and an ad view; the dp
        // step is computed again for the last argument.
        if(manager.anchorView != null && manager.visxAdView != null) {
            manager.visxAdView.injectJavascript("mraid.visxOnScroll(" + startIndex + ", " + endIndex + ", " + ReactiveScrollingHandler.totalScrollOffset + ", " + DisplayUtil.pxToDp(dy, manager.context) + ");");
        }
    }
}
