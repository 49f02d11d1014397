/*
 * WebView for MRAID ad markup. It exposes a bridge object to page script as "mraid_bridge" and
 * talks back by posting "javascript:" URLs on the view's queue. Size changes, success and error
 * results, state and viewability become calls on the page's mraid or non_mraid objects, with pixel
 * sizes divided by density into dp. Each visibility change stops the current ViewableStateThread;
 * a VISIBLE view then starts a new one, and any other visibility reports non-viewable at once.
 * Detaching also stops the thread. The animating flag holds back sizeChange events during an
 * animation, and one event is sent when it ends.
 */
package com.zendelia.visx.sdk.adview;

import mraid.MraidBridge;
import mraid.MraidState;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import util.DimensionUtils;

import java.util.HashMap;

import org.json.JSONObject;

import viewability.ViewableStateThread;

@SuppressLint("ViewConstructor")
public class VisxAdView extends WebView {

    /**
     * True between onAnimationStart and onAnimationEnd. While it is set, onSizeChanged sends no
     * sizeChange.
     */
    public volatile boolean animating = false;
    /**
     * Current viewability poller. It is replaced on every visibility change and set to null when
     * stopped.
     */
    public ViewableStateThread viewableThread;
    public float density;

    public VisxAdView(Context context, MraidBridge mraidBridge) {
        super(context);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        addJavascriptInterface(mraidBridge, "mraid_bridge");
        setVisibility(View.INVISIBLE);
        setBackgroundColor(Color.TRANSPARENT);
        // Captured once here and used by fireSizeChange to turn pixels into dp.
        this.density = context.getResources().getDisplayMetrics().density;
    }

    private void executeScript(String postedScript) {
        // Runs the script as a javascript: URL through the overridden loadUrl.
        loadUrl("javascript:" + postedScript);
    }

    public void stopViewableThread() {
        if (viewableThread != null && viewableThread.isAlive()) {
            Log.i("--->", "ViewableStateThread setStopped()");
            // Unlike onVisibilityChanged, this both flags the thread and interrupts it, so a
            // thread that is waiting wakes up.
            viewableThread.stopped = true;
            viewableThread.interrupt();
            viewableThread = null;
        }
    }

    public final void fireSizeChange(int width, int height) {
        // Math.round converts to dp. For example, at density 2 a width of 721 px gives 360.5,
        // which is sent as 361.
        postScript("mraid.fireEvent('sizeChange', {'width':" + Math.round(width / density) + ", 'height':" + Math.round(height / density) + "});");
    }

    public void fireSuccess(String action) {
        HashMap<String, String> args = new HashMap<>();
        args.put("action", action);
        fireEvent("success", args);
    }

    public void fireError(String message, String action) {
        HashMap<String, String> errorParams = new HashMap<>();
        errorParams.put("message", message);
        errorParams.put("action", action);
        fireEvent("error", errorParams);
    }

    public final void fireEvent(String event, HashMap<String, String> params) {
        // The params map goes through JSONObject, so quotes in a message are escaped. The event
        // name is placed between single quotes as given.
        String paramsJSON = new JSONObject(params).toString();
        postScript("mraid.fireEvent('" + event + "', " + paramsJSON + ");");
    }

    public void resize(int width, int height) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null) {
            // RelativeLayout params match VisxAdViewContainer, which is a RelativeLayout.
            layoutParams = new RelativeLayout.LayoutParams(width, height);
        } else {
            layoutParams.width = width;
            layoutParams.height = height;
        }
        setLayoutParams(layoutParams);
    }

    public void getAbsoluteScreenSize() {
        postScript("mraid.getAbsoluteScreenSize()");
    }

    public void postScript(final String postedScript) {
        // The script runs later on the UI thread, in the order the calls were posted.
        post(() -> executeScript(postedScript));
    }

    public void notifyViewable(boolean viewable) {
        setViewable(viewable);
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        animating = false;
        // One sizeChange with the final size replaces the events skipped while animating.
        fireSizeChange(getWidth(), getHeight());
    }

    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
        animating = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDetachedFromWindow() {
        stopViewableThread();
        super.onDetachedFromWindow();
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);

        // The first sizing from 0 produces no sizeChange.
        if (ow == 0 || oh == 0) {
            return;
        }

        if (animating) {
            return;
        }

        fireSizeChange(w, h);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The old thread is flagged stopped and dropped but not interrupted, unlike in
        // stopViewableThread.
        if (viewableThread != null && viewableThread.isAlive()) {
            Log.i("--->", "ViewableStateThread setStopped()");
            viewableThread.stopped = true;
            viewableThread = null;
        }

        if (visibility == View.VISIBLE) {
            viewableThread = new ViewableStateThread(this, false);
            viewableThread.start();
        } else {
            // A hidden or gone view reports non-viewable directly instead of starting a poller.
            notifyViewable(false);
        }
    }

    /**
     * Once the view has been laid out, reports its position relative to the given rect
     * and its size to the page.
     *
     * @param defaultRect The rect the position is measured from.
     */
    public void setDefaultPosition(final Rect defaultRect) {

        ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int[] screenLocation = new int[2];

                getLocationOnScreen(screenLocation);
                // The listener stays registered and retries on later layout passes until the view
                // has a nonzero size. This means the report is sent once, with a real size.
                if (getWidth() == 0 || getHeight() == 0) {
                    return;
                }
                // The position is the view's screen location minus the rect's top-left corner. For
                // example, an x of 300 px with a rect left of 100 px reports 200 px converted to
                // dp.
                String params = "{ \"x\" : " + DimensionUtils.pxToDp(screenLocation[0] - defaultRect.left, getContext()) +
                        " , \"y\" : " + DimensionUtils.pxToDp(screenLocation[1] - defaultRect.top, getContext()) +
                        " , \"width\" : " + DimensionUtils.pxToDp(getWidth(), getContext()) +
                        " , \"height\" : " + DimensionUtils.pxToDp(getHeight(), getContext()) + " }";
                // The JSON text is passed to the page as a single-quoted string, not as an object
                // literal.
                String script = "non_mraid.setDefaultPosition('" + params + "');";

                postScript(script);

                ViewTreeObserver observer = getViewTreeObserver();
                observer.removeOnGlobalLayoutListener(this);
            }
        };

        viewTreeObserver.addOnGlobalLayoutListener(listener);
    }

    /**
     * Checks the type of the focused element; no action is taken on the result.
     *
     * @param focusedElementType Type of element
     */
    public void setFocusedElementType(String focusedElementType) {
        if (focusedElementType.contains("input")) {
        } else if (focusedElementType.contains("select")) {
        } else {
        }
    }

    /**
     * Sets the MRAID State
     *
     * @param state New MRAID State.
     */
    public void setState(MraidState.MraidStateValue state) {
        // The state's toString value is what the page receives.
        postScript("mraid.setState('" + state + "');");
    }

    /**
     * Set the ad to be viewable or not viewable.
     *
     * @param viewable Is the ad currently viewable?
     */
    public void setViewable(boolean viewable) {
        // The typeof guard keeps pages without a non_mraid object from throwing.
        String postedScript = "if(typeof non_mraid !== 'undefined') " +
                "\tnon_mraid.setViewable(" + viewable + ");";

        postScript(postedScript);
    }
}
