/*
 * Stores the second web view's height in secondWebViewHeight once layout gives it a nonzero value,
 * reports the combined ad size, then unregisters itself. Despite the class name, it measures
 * height, not width.
 */
package com.quanorel.sdk;

import android.view.ViewTreeObserver;
import android.webkit.WebView;

import com.zendelia.visx.sdk.adview.container.VisxContainerWrapperView;

public class ContainerWidthListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final VisxContainerWrapperView containerView;
    public final WebView webView;

    public ContainerWidthListener(VisxContainerWrapperView containerView, WebView webView) {
        this.containerView = containerView;
        this.webView = webView;
    }

    @Override
    public void onGlobalLayout() {
        // Until the web view has a nonzero height, nothing is stored and the listener waits for a
        // later layout pass.
        if (webView.getHeight() != 0) {
            containerView.secondWebViewHeight = webView.getHeight();
            // Report the viewport height plus both web view heights.
            containerView.visxAdSDKManager.actionTracker.onAdSizeChanged(containerView.visxAdSDKManager.viewportProvider.getViewportWidth(), containerView.visxAdSDKManager.viewportProvider.getViewportHeight() + containerView.webViewHeight + containerView.secondWebViewHeight);
            // Removing the listener here makes the size report happen a single time instead of on
            // every later layout.
            webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
