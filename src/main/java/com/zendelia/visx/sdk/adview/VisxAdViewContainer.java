/*
 * RelativeLayout that holds the ad view and reports layout and lifecycle to an AdViewCallback. The
 * first growth from 0x0 to a real size is reported once through onSizeAvailable. If no callback is
 * set yet, that size is held in pendingSize and delivered by setCallback. A shrink back to 0x0
 * reports onSizeCleared, and portrait or landscape configuration changes report
 * onOrientationChanged. The container also stores a modal callback and an understitial handler for
 * other code to fetch.
 */
package com.zendelia.visx.sdk.adview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import understitial.UnderstitialHandler;

public class VisxAdViewContainer extends RelativeLayout {

    public AdViewCallback callback;
    public Point pendingSize;
    public UnderstitialHandler understitialHandler;
    public ModalViewCallback modalViewCallback;
    public boolean sizeHandled = false;

    public VisxAdViewContainer(Context context) {
        super(context);
        ensureBackground();
    }

    public VisxAdViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ensureBackground();
    }

    /**
     * Only fills in transparency when nothing was set, so a background from XML attributes is
     * kept.
     */
    public final void ensureBackground() {
        if (getBackground() == null) {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void addContentView(View contentView) {
        if (contentView != null) {
            // A VisxAdView replaces all current children, while any other view is stacked on top
            // of them.
            if (contentView instanceof VisxAdView) {
                removeAllViews();
                addView(contentView);
            } else {
                addView(contentView);
            }
        }
    }

    public void pauseAdView() {
        // Both pass-throughs need callback to be set first.
        callback.onPause();
    }

    public void destroyAdView() {
        callback.onDestroy();
    }

    public void resize(int width, int height) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            // LinearLayout params match VisxContainerWrapperView, which is a LinearLayout.
            lp = new LinearLayout.LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }
        setLayoutParams(lp);
    }

    public ModalViewCallback getModalViewCallback() {
        return modalViewCallback;
    }

    public UnderstitialHandler getUnderstitialHandler() {
        return understitialHandler;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait and landscape are forwarded; any other orientation value is ignored.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (callback != null) {
                callback.onOrientationChanged();
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.i("--->", "VisxAdViewContainer onSizeChanged(): w: " + w + " h: " + h +
                " old h: " + oldh + " old w: " + oldw);
        super.onSizeChanged(w, h, oldw, oldh);
        // A drop from a real size to 0x0 reports onSizeCleared when a callback is set.
        if (w == 0 && h == 0 && oldw != 0 && oldh != 0 && callback != null) {
            callback.onSizeCleared();
        }
        // Nothing shown resets sizeHandled, so only the first growth from 0x0 is ever reported.
        if (oldw == 0 && oldh == 0 && w != 0 && h != 0 && !sizeHandled) {
            sizeHandled = true;
            // Without a callback yet, the size is kept until one is set
            if (callback == null) {
                pendingSize = new Point(w, h);
                return;
            }
            // Exceptions and Errors from the callback are logged rather than thrown, so the layout
            // pass continues.
            try {
                callback.onSizeAvailable(w, h);
            } catch (RuntimeException e) {
                Log.e("--->", "VIS.X SDK failed : RuntimeException.", e);
            } catch (Exception e) {
                Log.e("--->", "VIS.X SDK failed : Caught Exception.", e);
            } catch (Error e) {
                Log.e("--->", "VIS.X SDK failed : Uncaught Error.", e);
            }
        }
    }

    public void setCallback(AdViewCallback callback) {
        this.callback = callback;
        if (pendingSize != null) {
            // The held size is delivered once and cleared. This requires a non-null callback
            // whenever a size is pending.
            callback.onSizeAvailable(pendingSize.x, pendingSize.y);
            pendingSize = null;
        }
    }

    public void setModalViewCallback(ModalViewCallback modalViewCallback) {
        this.modalViewCallback = modalViewCallback;
    }

    public void setUnderstitialHandler(UnderstitialHandler understitialHandler) {
        this.understitialHandler = understitialHandler;
    }

    public interface AdViewCallback {
        void onSizeAvailable(int width, int height);
        void onSizeCleared();
        void onOrientationChanged();
        void onPause();
        void onDestroy();
    }

    public interface ModalViewCallback {
        void onDismissed();
    }

}
