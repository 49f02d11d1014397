/*
 * Plays an HTML ad by loading it into an off-screen WebView and drawing that view onto a surface
 * through a ViewRenderer, while relaying touches from the visible ad view. loadAd builds the
 * AdWebView with header overrides and starts an asynchronous load. The first finished page posts
 * initPlayer to the task runner, which wires up the renderer, the countdown timer and touch
 * forwarding. A load error posts reportError, which releases everything and reports a
 * PlaybackError. setSurface supplies or clears the render target, and resume, pause and stop
 * switch the renderer and the timer.
 */
package com.zalnenor.android.min;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Px;

import com.zalnenor.proto.ErrorReason;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FullScreenAdView extends AdPlayer {

    /**
     * A WebView that reports its first finished page only once, opens user-tapped navigations in
     * an external activity, and ignores all scrolling.
     */
    @SuppressLint("ViewConstructor")
    public static class AdWebView extends WebView {
        /**
         * Guards onPageLoaded so it fires for the first finished page only. Navigations before
         * that point always stay inside the WebView.
         */
        public boolean pageLoaded = false;
        /**
         * Armed by a single tap, cleared before every forwarded touch, and cleared again after an
         * external open. So only the navigation caused by a tap leaves the WebView.
         */
        public boolean openUrlExternal;
        public final Listener<Exception> errorHandler;

        @SuppressLint("SetJavaScriptEnabled")
        public AdWebView(
                Context context,
                Listener<AdWebView> onPageLoaded,
                Listener<Exception> errorHandler,
                Runnable onExternalNavigation) {
            super(context);
            this.errorHandler = errorHandler;

            getSettings().setJavaScriptEnabled(true);
            getSettings().setSupportZoom(false);
            setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Later finished pages, such as those after in-page navigation, do not re-run
                    // initialisation.
                    if (pageLoaded) {
                        return;
                    }
                    pageLoaded = true;
                    onPageLoaded.accept(AdWebView.this);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // onExternalNavigation runs before the intent is launched.
                    // FLAG_ACTIVITY_NEW_TASK is set because the view's context need not be an
                    // activity.
                    if (pageLoaded && openUrlExternal) {
                        try {
                            onExternalNavigation.run();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            getContext().startActivity(intent);
                            // Disarmed so that redirects following the external open stay in the
                            // WebView.
                            openUrlExternal = false;
                            return true;
                        } catch (Exception e) { // Fallback to default WebView behavior.
                            // Returning false lets the WebView load the URL itself when the intent
                            // cannot be started.
                            return false;
                        }
                    }
                    return false;
                }

                @Override
                public void onReceivedError(
                        WebView view,
                        int errorCode,
                        String description,
                        String failingUrl) {
                    // The error becomes an IOException with the message "description: code", for
                    // example "timeout: -8".
                    errorHandler.accept(new IOException(description+": "+errorCode));
                }
            });
        }

        private void setOpenUrlExternal(boolean openUrlExternal) {
            this.openUrlExternal = openUrlExternal;
        }

        private void setUserAgent(String userAgent) {
            getSettings().setUserAgentString(userAgent);
        }

        @Override
        public void computeScroll() {
            //Disable all scrolling of this WebView
        }

        @Override
        public boolean overScrollBy(int deltaX, int deltaY,
                                    int scrollX, int scrollY,
                                    int scrollRangeX, int scrollRangeY,
                                    int maxOverScrollX, int maxOverScrollY,
                                    boolean isTouchEvent) {
            //Disable all over-scrolling of this WebView
            return false;
        }

        @Override
        public void scrollTo(@Px int x, @Px int y) {
            //Disable all scrolling of this WebView
        }
    }

    /**
     * Draws its source, the WebView, onto its target, the surface texture, while active is true.
     */
    @NonNull public final ViewRenderer renderer;
    @NonNull public final GestureDetector gestureDetector;
    /**
     * Holds the visible ad view. initPlayer observes it so that each view it reports gets the
     * touch listener.
     */
    @NonNull public final Observable<BaseAdView2> listener;
    @NonNull public final Listener<NativeSessionData> eventSink;
    /**
     * Handed to AdWebView as its external-navigation hook, so it runs just before a tapped link
     * opens outside.
     */
    @NonNull public final Runnable onReady;

    /**
     * Set by initPlayer after the first page load, and set back to null by release. Touches are
     * only forwarded while it is non-null.
     */
    @Nullable public AdWebView webView;
    /**
     * Null until initPlayer runs, and built from the creative's duration.
     */
    public CountdownTimer player;
    /**
     * The most recent surface. layoutWebView uses its size when the asset asks for surface sizing.
     */
    @Nullable public SurfaceHolder surface;
    @Nullable public Listener<BaseAdView2> onViewReady;

    public FullScreenAdView(
            @NonNull Context context,
            @NonNull AdResponse response,
            @NonNull NativeAsset nativeAsset,
            @NonNull ValueProvider<String> token,
            @NonNull String trackerBaseUrl,
            @NonNull Listener<Boolean> closeHandler,
            @NonNull Runnable onOpen,
            @NonNull Listener<AdError> adEventSink,
            @NonNull Observable<BaseAdView2> listener,
            @NonNull Listener<NativeSessionData> eventSink,
            @NonNull Runnable onReady
    ) {
        super(context, response, nativeAsset, token, trackerBaseUrl, closeHandler, onOpen, adEventSink);
        this.listener = listener;
        this.eventSink = eventSink;
        this.onReady = onReady;
        this.renderer = new ViewRenderer(30);

        // A single tap arms external opening for the next navigation and reports true, which makes
        // dispatchTouch call performClick. With no WebView it reports false.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return Optionals.mapOr(webView, x -> {
                    x.setOpenUrlExternal(true);
                    return true;
                }, false);
            }
        });
    }

    @Override
    public void loadAd(@NonNull TaskRunner looper, @NonNull Runnable onStart, @NonNull Listener<AdError> onError) {
        Clock.get();
        // The asset URI is both the page to load and the URL attached to any error report.
        String startUrl = asset.getUri().toString();
        AdWebView webView = new AdWebView(
                super.context,
                x -> postInit(looper, onStart, x),
                x -> postError(looper, startUrl, onError, x),
                onReady
        );

        // Header keys are matched case-insensitively, so "User-Agent" also matches, and the first
        // matching entry wins.
        final List<Map.Entry<String, String>> headerOverrides = new ArrayList<>(
                response.getTagResponse().getTag().getConfig().getHeaderOverridesMap().entrySet());
        final String userAgent = ChainedList.ofNullable(headerOverrides)
                .filter(x -> x.getKey().toLowerCase().equals("user-agent"))
                .map(Map.Entry::getValue)
                .first();
        final String origin = ChainedList.ofNullable(headerOverrides).filter(x -> x.getKey().toLowerCase().equals("origin"))
                .map(Map.Entry::getValue).first();

        // Without an override, the WebView keeps its default user agent.
        if (userAgent != null) {
            webView.setUserAgent(userAgent);
        }

        // The whole override map, including any user-agent and origin entries, is passed to the
        // load task.
        final Map<String, String> headers = response.getTagResponse().getTag().getConfig().getHeaderOverridesMap();
        // The request event is sent only when the tag response asks for sampled reporting.
        if (response.getTagResponse().getReportingShouldSample()) {
            eventSink.accept(new VastRequestEvent(token.get(), trackerBaseUrl, response.getTagResponse(), headers, asset));
        }
        // The load runs on the AsyncTask thread pool with startUrl as its argument. Its callbacks
        // return through the looper via postInit or postError.
        new WebViewLoadTask(webView, headers, origin, startUrl).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, startUrl);
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void attachView(@Nullable BaseAdView2 view) {
        if (view != null) {
            attachTouchListener(view);
        }
    }

    public final void attachTouchListener(@NonNull BaseAdView2 view) {
        view.setOnTouchListener((v, x) -> onTouch(v, x));
    }

    /**
     * Runs on the task runner after the first page load. The WebView is stored and the view
     * observer added first. Then the renderer takes the WebView as its source, the close control
     * is passed false, and the WebView is sized. Touch forwarding is attached next, and onFinish
     * (loadAd's onStart) runs last, once everything is in place.
     */
    private void initPlayer(AdWebView webView, Runnable onFinish) {
        this.webView = webView;

        this.onViewReady = this::attachView;
        this.listener.addObserver(onViewReady);

        //Ad timer that will display the duration of the video asset
        this.player = new CountdownTimer((int) response.creative.getDuration(), 77, onOpen);

        renderer.source = webView;
        renderer.reconfigure();
        renderer.update();

        closeHandler.accept(false);
        Clock.get();

        //Size the WebView to the video dimensions.
        layoutWebView(webView);

        // Covers a view that is already present. The observer added above covers views the
        // observable reports later.
        Optionals.ifPresent(listener.get(), this::attachTouchListener);

        onFinish.run();
    }

    /**
     * Maps the given trackers to their URLs.
     */
    public static List trackerUrls(List trackers) {
        // Raw types. Each Tracker in the list is mapped to its URL.
        return ChainedList.ofNullable(trackers).map((KeyExtractor<Tracker, String>) Tracker::getUrl).values;
    }

    /**
     * Called from the WebViewClient callback and moves initialisation onto the given runner.
     */
    private void postInit(TaskRunner looper, Runnable onFinish, AdWebView webView) {
        looper.post(() -> this.initPlayer(webView, onFinish));
    }

    /**
     * Report a video playback or loading error to the tracking.
     *
     * @param e The exception that occurred.
     */
    private void reportError(Exception e, String startUrl, Listener<AdError> onError) {
        Clock.get();
        release();

        final PlaybackError result = new PlaybackError(
                e,
                startUrl,
                token.get(),
                trackerBaseUrl,
                response.getTagResponse(),
                Optionals.mapOr(
                        (List) response.creative.getTrackingEvents().get(AdOwner.error),
                        FullScreenAdView::trackerUrls,
                        Collections.emptyList()),
                405);

        if (response.getTagResponse().getReportingShouldSample()) {
            eventSink.accept(new VastAssetFailureEvent(token.get(), trackerBaseUrl, response.getTagResponse(), asset, result,
                    ErrorReason.ErrorReasonMediaPlaybackFailed));
        }
        onError.accept(result);
    }

    /**
     * Moves error reporting onto the same runner used for initialisation.
     */
    private void postError(TaskRunner looper, String startUrl, Listener<AdError> onError, Exception e) {
        looper.post(() -> reportError(e, startUrl, onError));
    }

    @Override
    public void release() {
        // Tolerates being called before initPlayer, since player and webView may still be null.
        // The render loop is halted by clearing running and dropping the reference. After the
        // WebView is destroyed and set to null, onTouch consumes touches without forwarding them.
        Optionals.ifPresent(player, CountdownTimer::stop);
        listener.removeObserver(onViewReady);
        renderer.active = false;
        renderer.update();
        if (renderer.renderLoop != null) {
            renderer.renderLoop.running = false;
            renderer.renderLoop = null;
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void setSurface(@Nullable SurfaceHolder surface) {

        this.surface = surface;

        // A null surface clears the target only if one is set, which avoids a needless renderer
        // update.
        if (surface == null) {
            if (renderer.target != null) {
                renderer.target = null;
                renderer.update();
            }
        } else {
            // The WebView is laid out again first, so an asset sized to the surface matches the
            // new surface before the target is built.
            if (webView != null) {
                layoutWebView(webView);
            }

            renderer.target = new RenderTarget(surface.texture, surface.width, surface.height);
            renderer.reconfigure();
            renderer.update();
        }
    }

    //Sizes the off-screen WebView to the surface or the asset dimensions
    public final void layoutWebView(AdWebView webView) {
        int videoWidth;
        int videoHeight;
        // The surface size is used only when the asset asks for it and a surface exists. Otherwise
        // the asset's dp size is converted to pixels, for example 320 by 50 dp through
        // Units.dpToPx.
        if (asset.usesSurfaceSize() && surface != null) {
            videoWidth = surface.width;
            videoHeight = surface.height;
        } else {
            videoWidth = Units.dpToPx(asset.getWidth());
            videoHeight = Units.dpToPx(asset.getHeight());
        }

        webView.setLayoutParams(new ViewGroup.LayoutParams(videoWidth, videoHeight));
        // Exact measure specs followed by layout at the origin give the WebView its pixel size
        // directly.
        webView.measure(
                View.MeasureSpec.makeMeasureSpec(videoWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(videoHeight, View.MeasureSpec.EXACTLY)
        );
        webView.layout(0, 0, videoWidth, videoHeight);
    }

    @Override
    public void onPlayerEvent(AudioModeController.AudioState event) {
        //Audio mode changes are not shown for full screen videos.
    }

    @Override
    public void setupTextureView(@NonNull BaseAdView2 view) {
        // The texture view is raised above its siblings so the rendered ad is on top.
        view.getTextureView().bringToFront();
        //Hide the volume control button for full screen videos.
        view.setForceHideVolumeControl(true);
    }

    @Override
    public void resume() {
        renderer.active = true;
        renderer.update();
        // Resume and pause only flip the timer's stopped flag. stop calls the timer's own stop.
        player.stopped = false;
    }

    @Override
    public void pause() {
        renderer.active = false;
        renderer.update();
        player.stopped = true;
    }

    @Override
    public void stop() {
        renderer.active = false;
        renderer.update();
        player.stop();
    }

    /**
     * @return the ad width
     */
    @Override
    public int getVideoWidth() {
        // The reported width and height come from the countdown timer's current state, not from
        // the WebView.
        return player.currentState().width;
    }

    /**
     * @return the ad height
     */
    @Override
    public int getVideoHeight() {
        return player.currentState().height;
    }

    /**
     * The matrix scales the event from the visible view's size to the WebView's size. For example,
     * a view of 1080 by 1920 and a WebView of 540 by 960 map a touch at (100, 200) to (50, 100).
     * External opening is disarmed first, so only a touch the detector sees as a single tap
     * re-arms it before the event reaches the WebView. The event itself is modified by transform.
     */
    private Boolean dispatchTouch(View v, MotionEvent event, AdWebView webView) {
        Matrix m = new Matrix();
        m.setRectToRect(
                new RectF(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight()),
                new RectF(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight()),
                Matrix.ScaleToFit.FILL);
        event.transform(m);

        webView.setOpenUrlExternal(false);
        if (gestureDetector.onTouchEvent(event)) {
            webView.performClick();
        }
        return webView.dispatchTouchEvent(event);
    }

    private boolean onTouch(View v, MotionEvent event) {
        // With no WebView, the touch is consumed but not forwarded.
        return Optionals.mapOr(this.webView, x -> dispatchTouch(v, event, x), true);
    }

}
