/*
 * Hosts a video ad's TextureView and wires it to the controllers that drive it. The constructor
 * stores the shared player, progress, shutter, volume and ad-state observables and exposes them
 * through the Host getters. It also creates the visibility tracker and the asset and display
 * controllers around this view, and forwards surface availability to the surface listener. Window
 * attach and detach start and stop display handling and visibility tracking together, and
 * visible-area changes are reported to the supplied listener.
 */
package com.zalnenor.android.min;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * View to show a video based on a AdTag and AdState objects.
 *
 */
@SuppressLint("ViewConstructor")
public class NativeVideoView extends BaseAdView2 implements DisplayController.Host {
    public final ViewVisibilityTracker visibilityTracker;
    @NonNull
    public final ErrorReporter<NativeVideoView, Float> visibleAreaListener;
    public final AssetController<NativeVideoView> assetController;
    public final DisplayController<NativeVideoView> displayController;
    @NonNull
    public final AudioModeController volume;
    @NonNull
    public final Observable<RateLimiter.RateState> progress;
    @NonNull
    public final Observable<Player.State> playerState;
    @NonNull
    public final Observable<Boolean> shutterState;
    @NonNull
    public final Observer2<AdState> adState;
    @NonNull
    public final String placementId;

    public NativeVideoView(Context context,
                    @NonNull ErrorReporter<NativeVideoView, Float> listener,
                    @NonNull AudioModeController volume,
                    @NonNull Observable<RateLimiter.RateState> progress,
                    @NonNull Observable<Player.State> playerState,
                    @NonNull Observer2<AdState> adState,
                    @NonNull Observable<Boolean> shutterState,
                    @NonNull String placementId,
                    @NonNull Listener<SurfaceHolder> surfaceListener
    ) {
        super(context);

        this.visibleAreaListener = listener;
        this.volume = volume;
        this.progress = progress;
        this.playerState = playerState;
        this.adState = adState;
        this.shutterState = shutterState;
        this.placementId = placementId;

        // The tracker calls back onVisibleAreaChanged, which reports the percentage together with
        // this view to visibleAreaListener.
        visibilityTracker = new ViewVisibilityTracker(this, this::onVisibleAreaChanged);
        assetController = new AssetController<>(this);
        displayController = new DisplayController<>(this);

        this.getTextureView().setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Both availability and size changes send a fresh SurfaceHolder with the current
                // dimensions, so the listener sees the latest surface size.
                surfaceListener.accept(new SurfaceHolder(surface, width, height));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                surfaceListener.accept(new SurfaceHolder(surface, width, height));
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Null tells the listener the surface is gone; returning true lets the TextureView
                // release the SurfaceTexture itself.
                surfaceListener.accept(null);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    @NonNull
    @Override
    public Observer2<AdState> getAdState() {
        return adState;
    }

    @Override
    public View getBtnSkip() {
        return super.getBtnSkip();
    }

    @Override
    @NonNull
    public String getPlacementId() {
        return placementId;
    }

    @Override
    @NonNull
    public Observable<Player.State> getPlayerState() {
        return playerState;
    }

    @Override
    @NonNull
    public Observable<RateLimiter.RateState> getProgress() {
        return progress;
    }

    @Override
    @NonNull
    public Observable<Boolean> getShutterState() {
        return shutterState;
    }

    @Override
    public float getVisibleAreaPercentage() {
        // Read from the tracker's last computed value rather than measured on demand.
        return visibilityTracker.visiblePercent;
    }

    @NonNull
    @Override
    public AudioModeController getVolume() {
        return volume;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Display handling starts after the base view is attached, and visibility tracking runs
        // only while the view is in a window.
        displayController.onAttached();
        visibilityTracker.start();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Mirrors onAttachedToWindow so the tracker does not keep running for a detached view.
        displayController.onDetached();
        visibilityTracker.stop();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The asset controller sees the measure specs before the base class measures with the same
        // specs.
        assetController.measure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Recomputes the visible area whenever this view or an ancestor changes visibility.
        visibilityTracker.update();
    }

    public final void onVisibleAreaChanged(float percentage) {
        this.visibleAreaListener.report(this, percentage);
    }

    public void setAsset(@NonNull NativeAsset asset) {
        this.assetController.setAsset(asset);
    }

    @Override
    public void setDisplayConfiguration(DisplayConfiguration configuration) {
        // The configuration must be stored before update runs, since update takes no arguments and
        // works from the stored field.
        this.displayController.configuration = configuration;
        this.displayController.update();
    }
}
