/*
 * Abstract base for ad players that keeps the response, asset, id provider, label and listeners it
 * is given at construction. It declares the playback controls each subclass must implement:
 * attaching a surface or view, starting, pausing, resuming, stopping and releasing, setting the
 * audio state, and reporting progress and state.
 */
package com.zalnenor.android.min;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class AdLoaderBase {

    @NonNull
    public final Listener<Boolean> flagListener;

    @NonNull
    public final ValueProvider<String> idProvider;

    @NonNull
    public final Context context;

    @NonNull
    public final AdResponse adResponse;

    @NonNull
    public final NativeAsset asset;

    @NonNull
    public final String label;

    @NonNull
    public final Runnable callback;

    @NonNull
    public final Listener<PlaybackResult> resultListener;

    public AdLoaderBase(@NonNull final Context context, @NonNull final AdResponse adResponse, @NonNull final NativeAsset asset, @NonNull final ValueProvider<String> idProvider, @NonNull final String label, @NonNull final Listener<Boolean> flagListener, @NonNull final Runnable callback, @NonNull final Listener<PlaybackResult> resultListener) {
        // Keeps the application context rather than the caller's, so a loader that outlives an
        // Activity does not hold on to that Activity.
        this.context = context.getApplicationContext();
        this.adResponse = adResponse;
        this.asset = asset;
        this.idProvider = idProvider;
        this.label = label;
        this.flagListener = flagListener;
        this.callback = callback;
        this.resultListener = resultListener;
    }

    public abstract void attachSurface(@Nullable SurfaceHolder surfaceHolder);

    public abstract void attachView(BaseAdView2 baseAdView2);

    public abstract int getProgress();

    public abstract int getState();

    public abstract void pause();

    public abstract void release();

    public abstract void resume();

    public abstract void setAudioState(AudioModeController.AudioState audioState);

    /**
     * Takes its own callback and result listener, which may differ from the ones stored at
     * construction; the request describes the playback to begin.
     */
    public abstract void start(@NonNull final PlaybackRequest request, @NonNull final Runnable callback, @NonNull final Listener<PlaybackResult> resultListener);

    public abstract void stop();
}
