/*
 * Shows a static image as a timed ad. prepare loads the bitmap on the AsyncTask thread pool with
 * the tag's header overrides. On the main thread it then caches the bitmap, subscribes to view
 * changes so the image is reapplied to each new view, creates a countdown timer from the placement
 * duration and notifies the state listener. Position and duration come from that timer, which
 * exists only once loading has succeeded; pause and attach set and clear its stopped flag, detach
 * unsubscribes and release stops it. A load failure becomes a PlaybackError with the ad's error
 * tracker URLs, sent to the event sink only when reporting is sampled.
 */
package com.zalnenor.android.min;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class StaticImageAd extends BaseMediaAd {
    /**
     * Tick interval, in milliseconds, passed to CountdownTimer.
     */
    private final static int POLL_INTERVAL_MS = 77;

    @NonNull
    public final Observable<ViewTarget> viewSupplier;
    @NonNull
    public final Listener<NativeSessionData> eventSink;

    @Nullable
    // cached Bitmap
    public Bitmap cachedBitmap;

    // the placement's display duration in milliseconds, read when the bitmap was loaded, used to create the timer
    public long loadStartTime;

    @Nullable
    // re-applies the cached bitmap when the view changes
    public Listener<ViewTarget> imageCallback;
    /**
     * Created in onBitmapLoaded and null until then; release checks for that.
     */
    public CountdownTimer progressTimer;

    public StaticImageAd(@NonNull Context context, @NonNull AdResponse adResponse, @NonNull NativeAsset asset, @NonNull Provider2<String> placementId, @NonNull String token, @NonNull Listener<Boolean> playerStateListener, @NonNull Runnable clickHandler, @NonNull Listener<AdError> errorHandler, @NonNull Observable<ViewTarget> viewSupplier, @NonNull Listener<NativeSessionData> eventSink) {
        super(context, adResponse, asset, placementId, token, playerStateListener, clickHandler, errorHandler);
        this.viewSupplier = viewSupplier;
        this.eventSink = eventSink;
    }

    @Override
    public int getPosition() {
        return progressTimer.currentState().position;
    }

    @Override
    public int getDurationSeconds() {
        return progressTimer.currentState().durationSeconds;
    }

    @Override
    public void setSurface(@Nullable RenderSurface surface) {
        // we have no surface
    }

    // Apply cached bitmap
    public final void applyCachedBitmap(ViewTarget view) {
        // Does nothing if the view or the bitmap is null, for example when the view changes before
        // loading finishes.
        Optionals.ifPresent(view, v -> {
            Optionals.ifPresent(cachedBitmap, b -> {
                applyBitmap(v, b);
            });
        });
    }

    @Override
    public void setState(AudioModeController.AudioState state) {
        // nothing to be done here
    }

    @Override
    public void prepare(@NonNull final MainThreadPoster mainThreadPoster, @NonNull final Runnable stateListener, @NonNull final Listener<AdError> errorListener) {
        // start loading image
        final URI uri = asset.getUri();
        // The same header overrides go with the image request and into the request event.
        final Map<String, String> headers = adResponse.getTagResponse().getTag().getConfig().getHeaderOverridesMap();

        // record that we are requesting the vast creative
        if (adResponse.getTagResponse().getReportingShouldSample()) {
            eventSink.accept(new VastRequestEvent(Traversal.sessionId(), placementId, adResponse.getTagResponse(), headers, asset));
        }

        // Both callbacks post to the main thread, so the cached bitmap, the timer and the
        // listeners are only touched there.
        final BitmapLoadTask imageLoader = new BitmapLoadTask(b -> postBitmap(mainThreadPoster, stateListener, b), ex -> postError(mainThreadPoster, uri, errorListener, ex), headers);
        // Runs on the shared AsyncTask thread pool instead of the serial executor.
        imageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URI[]{uri});
    }

    @Override
    public void setupView(@NonNull ViewTarget view) {
        // Tell the view to bring the image to front
        view.getImageView().bringToFront();
        view.setForceHideVolumeControl(true);
    }

    @Override
    public void detach() {
        // unregister listener
        viewSupplier.removeListener(imageCallback);
    }

    /**
     * Reapplies the cached bitmap to the current view if both exist, then clears the timer's
     * stopped flag that pause sets.
     */
    @Override
    public void attach() {
        // try to apply bitmap now
        Optionals.ifPresent(viewSupplier.get(), this::restoreBitmap);
        // start progress timer again
        progressTimer.stopped = false;
    }

    private void restoreBitmap(ViewTarget v) {
        Optionals.ifPresent(cachedBitmap, b -> applyBitmap(v, b));
    }

    @Override
    public void pause() {
        // Only sets the flag; the timer stays in place and attach resumes it.
        progressTimer.stopped = true;
    }

    @Override
    public void release() {
        // The timer is null if release runs before the bitmap has loaded.
        if (progressTimer != null) {
            progressTimer.stop();
        }
    }

    private void postBitmap(@NonNull MainThreadPoster main, @NonNull final Runnable stateListener, Bitmap b) {
        // Moves the result of the background load onto the main thread.
        main.post(() -> onBitmapLoaded(b, stateListener));
    }

    private void onBitmapLoaded(Bitmap b, @NonNull Runnable stateListener) {
        // save bitmap as cache
        cachedBitmap = b;
        // The placement duration is read now, at load time, not when the ad was created.
        loadStartTime = adResponse.getPlacementData().getDurationMs();
        // register listener for when we need to re-apply this
        imageCallback = this::applyCachedBitmap;
        // The subscription lasts until detach removes this same callback instance.
        viewSupplier.addListener(imageCallback);
        // create progress timer
        progressTimer = new CountdownTimer((int) loadStartTime, POLL_INTERVAL_MS, scheduler);
        // The listener runs last, after the timer exists, so getPosition works inside its
        // callback.
        stateListener.run();
    }

    private void applyBitmap(@NonNull ViewTarget v, @NonNull Bitmap b) {
        ViewFlags.apply(false);
        // Wrapping the bitmap with the view's resources lets the drawable use the screen density.
        v.getImageView().setImageDrawable(new BitmapDrawable(v.getResources(), b));
    }

    // Some error occurred
    private void postError(@NonNull MainThreadPoster main, @NonNull final URI uri, @NonNull Listener<AdError> errorListener, final Exception cause) {
        main.post(() -> onError(cause, uri, errorListener));
    }

    private void onError(Exception cause, @NonNull final URI uri, @NonNull Listener<AdError> errorListener) {
        // Generate collection of all error tracker
        final List<String> errorTrackers = Optionals.mapOr((List<SessionSource>) adResponse.events.trackersByType().get(AdOwner.error), StaticImageAd::toStringList, Collections.emptyList());
        // The error records the cause, the failing URI, the session, the placement, the tag
        // response and those tracker URLs.
        final PlaybackError error = new PlaybackError(cause, uri.toString(), Traversal.sessionId(), placementId, adResponse.getTagResponse(), errorTrackers);

        // if we do not sample we must not send event!
        if (adResponse.getTagResponse().getReportingShouldSample()) {
            eventSink.accept(new VastAssetFailureEvent(Traversal.sessionId(), placementId, adResponse.getTagResponse(), asset, error, com.zalnenor.proto.ErrorReason.ErrorReasonMediaPlaybackFailed));
        }

        // The error listener is always called, whether or not the event was reported.
        errorListener.accept(error);
    }

    public static List<String> toStringList(List<SessionSource> list) {
        return ChainedList.of(list).map((KeyExtractor<SessionSource, String>) SessionSource::getUrl).items;
    }

}
