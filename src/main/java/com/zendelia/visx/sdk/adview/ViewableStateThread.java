/*
 * Background thread that polls whether an ad view is on screen. Every 100 ms it runs a viewability
 * check while the view is VISIBLE. It then reads the view's global visible rectangle and calls
 * onViewableChange only when the on-screen state differs from the last one seen. The loop ends on
 * interrupt, a stop request, collection of the view, a runtime exception, or an interrupted sleep.
 */
package com.zendelia.visx.sdk.adview;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.zendelia.visx.sdk.VisxAdSDKManager;
import com.zendelia.visx.sdk.adview.viewability.ViewabilityManager;
import com.zendelia.visx.sdk.adview.webview.VisxAdView;
import com.zendelia.visx.sdk.logger.LogType;
import com.zendelia.visx.sdk.logger.VISXLog;
import com.zendelia.visx.sdk.logger.VisxLogEvent;
import com.zendelia.visx.sdk.logger.VisxLogLevel;

import java.lang.ref.WeakReference;

public class ViewableStateThread extends Thread {
    public static final String TAG = ViewableStateThread.class.getSimpleName();
    /**
     * Weak so this thread does not keep the ad view alive; once the reference is cleared the loop
     * exits.
     */
    public final WeakReference<VisxAdView> adViewRef;
    /**
     * Volatile so a flag set from another thread is seen by the polling loop on its next check.
     */
    public volatile boolean stopRequested;
    public final WeakReference<VisxAdSDKManager> managerRef;
    public final ViewabilityManager viewabilityManager;

    public interface ViewableChangeListener {
        void onViewableChange(final boolean visible);
    }

    /**
     * Last reported state, seeded from the constructor so a view already in that state causes no
     * callback on the first pass.
     */
    public boolean visible;

    public ViewableStateThread(final VisxAdView adView, final boolean visible,  WeakReference<VisxAdSDKManager> manager) {
        this.adViewRef = new WeakReference<VisxAdView>(adView);
        this.managerRef = manager;
        this.visible = visible;
        this.viewabilityManager = new ViewabilityManager();
    }

    @Override
    public void run() {
        Rect currentVisxAdRect = new Rect();
        while (!this.isInterrupted() && !stopRequested && adViewRef != null && adViewRef.get() != null) {
            try {
                if (this.adViewRef.get().getVisibility() == View.VISIBLE) {
                    viewabilityManager.checkViewability(this.adViewRef.get());
                }

                // getGlobalVisibleRect returns false when no part of the view is visible on
                // screen; the filled rectangle is reused each pass and not read here.
                final boolean nowVisible = this.adViewRef.get().getGlobalVisibleRect(currentVisxAdRect);
                if (nowVisible != this.visible) {
                    this.visible = nowVisible;
                    this.adViewRef.get().onViewableChange(this.visible);
                }
            } catch (RuntimeException e) {
                final String exceptionMessage = Log.getStackTraceString(e);
                VisxLogEvent event = VisxLogEvent.VIEWABLE_STATE_VIOLATION;
                VISXLog.log(LogType.CONSOLE_REMOTE_ERROR, TAG, "ViewableStateViolation : " + exceptionMessage, VisxLogLevel.WARNING, "run", managerRef.get());
                break;
            }
            try {
                Thread.sleep(100);
            } catch (final InterruptedException e) {
                final String exceptionMessage = Log.getStackTraceString(e);
                VisxLogEvent event = VisxLogEvent.VIEWABLE_STATE_VIOLATION;
                VISXLog.log(LogType.CONSOLE, TAG, "ViewableStateViolation : " + exceptionMessage, VisxLogLevel.DEBUG, "run", managerRef.get());
                break;
            }
        }
    }

    @Override
    public synchronized void start() {
        // Clears any earlier stop request before the loop begins; starting the same thread a
        // second time still throws IllegalThreadStateException from Thread.start.
        stopRequested = false;
        super.start();
    }

    @Override
    public void interrupt() {
        super.interrupt();
    }
}
