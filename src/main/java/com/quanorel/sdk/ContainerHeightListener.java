/*
 * Stores the first web view's height on the container once layout gives it a nonzero value,
 * reports the combined ad size through the container's manager, and then unregisters itself. It
 * writes webViewHeight while another listener writes secondWebViewHeight, and each report sums
 * whatever both have stored so far.
 */
package com.quanorel.sdk;

import android.view.ViewTreeObserver;
import android.webkit.WebView;

import com.zendelia.visx.sdk.adview.container.VisxContainerWrapperView;

public class ContainerHeightListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final VisxContainerWrapperView containerView;
    public final WebView webView;

    public ContainerHeightListener(VisxContainerWrapperView containerView, WebView webView) {
        this.containerView = containerView;
        this.webView = webView;
    }

    @Override
    public void onGlobalLayout() {
        // A height of zero means the web view has not been measured yet, so the listener stays
        // registered and checks again on the next global layout pass.
        if (webView.getHeight() != 0) {
            containerView.webViewHeight = webView.getHeight();
            // Report the viewport height plus both web view heights.
            containerView.visxAdSDKManager.actionTracker.onAdSizeChanged(containerView.visxAdSDKManager.viewportProvider.getViewportWidth(), containerView.visxAdSDKManager.viewportProvider.getViewportHeight() + containerView.webViewHeight + containerView.secondWebViewHeight);
            webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
