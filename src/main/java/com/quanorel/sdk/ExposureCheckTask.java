/*
 * Timer task that moves a manually driven understitial to match how much of the ad shows on
 * screen. Exposure of zero or less leaves the position alone. Full exposure resets the offset to
 * zero. Partial exposure derives the offset from the container's locally visible rectangle and its
 * position in the window.
 */
package com.quanorel.sdk;

import android.graphics.Rect;
import android.view.View;

import com.zendelia.visx.sdk.VisxAdSDKManager;
import com.zendelia.visx.sdk.adview.effect.ManualUnderstitialHandler;
import com.zendelia.visx.sdk.util.display.DisplayUtil;

import java.util.TimerTask;

public class ExposureCheckTask extends TimerTask {
    public final ManualUnderstitialHandler handler;
    public final VisxAdSDKManager manager;

    public ExposureCheckTask(ManualUnderstitialHandler handler, VisxAdSDKManager manager) {
        this.handler = handler;
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.visxAdView.getExposureChange() <= 0.0) {
            return;
        }
        // Exactly 100.0 counts as fully shown; any lower positive value falls through to the
        // rectangle measurements below.
        if (manager.visxAdView.getExposureChange() == 100.0) {
            handler.updatePosition(0.0F, manager);
            return;
        }
        View container = manager.getVisxAdViewContainer();
        Rect visibleRect = new Rect();
        container.getLocalVisibleRect(visibleRect);
        float visibleTop = visibleRect.top;
        float visibleBottom = visibleRect.bottom;
        int[] location = new int[2];
        manager.getVisxAdViewContainer().getLocationInWindow(location);
        // windowY is the container's top in window coordinates. The lower branch runs only while
        // that top is not below the visible window frame's bottom: for a 250 px ad with
        // visibleBottom 150, the handler gets -100.
        int windowY = location[1];
        // A positive visible top means the upper part of the container is clipped, so the handler
        // is moved by that clipped amount.
        if (visibleTop > 0.0F) {
            handler.updatePosition(visibleTop, manager);
        } else if (windowY <= DisplayUtil.getWindowVisibleFrame(manager.getVisxAdViewContainer()).bottom) {
            // Shift by the part of the ad that is hidden below the visible area.
            handler.updatePosition(-(manager.visxAdView.getHeight() - visibleBottom), manager);
        }
    }

}
