/*
 * Base view for ads that wires four helpers into the view lifecycle: a visibility tracker, a
 * resizing helper, a component behaviour helper and a surface binder over the shared
 * TextureSurfaceHolder. Attaching to a window registers the view with MainViewTracker, attaches
 * and enables the helpers and binds a surface to the view's TextureView; detaching undoes the
 * listener, helper and registration steps. Visible-area changes from the tracker go to the
 * FeedAdService, or are held as a weak pending reference while the service is not ready. The
 * progress, state, shutter and volume observables come from shared singletons, so every view reads
 * the same values.
 */
package com.zalnenor.android.min;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import com.zalnenor.android.FeedAd;
import com.zalnenor.android.core.FeedAdCore;
import com.zalnenor.android.core.FeedAdService;

import java.lang.ref.WeakReference;

public abstract class BaseAdView extends BaseAdView2 implements ComponentBehaviourDelegate.ComponentBehaviour {

    private final ComponentBehaviourDelegate<BaseAdView> componentBehaviourDelegate;
    private final ViewVisibilityTracker visibilityDelegate;
    private final ResizingDelegate<BaseAdView> resizingDelegate;
    private final SurfaceTextureBinder<BaseAdView> recyclingDelegate;

    public BaseAdView(Context context) {
        super(context);
        // All four constructors build the same helpers; the tracker's callback casts the reported
        // area to float and passes it to onVisibleAreaChanged.
        visibilityDelegate = new ViewVisibilityTracker(this, visibleArea -> onVisibleAreaChanged((float) visibleArea));
        resizingDelegate = new ResizingDelegate<>(this);
        componentBehaviourDelegate = new ComponentBehaviourDelegate<>(this);
        recyclingDelegate = new SurfaceTextureBinder<>(this, TextureSurfaceHolder.getInstance());
    }

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        visibilityDelegate = new ViewVisibilityTracker(this, visibleArea -> onVisibleAreaChanged((float) visibleArea));
        resizingDelegate = new ResizingDelegate<>(this);
        componentBehaviourDelegate = new ComponentBehaviourDelegate<>(this);
        recyclingDelegate = new SurfaceTextureBinder<>(this, TextureSurfaceHolder.getInstance());
    }

    public BaseAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        visibilityDelegate = new ViewVisibilityTracker(this, visibleArea -> onVisibleAreaChanged((float) visibleArea));
        resizingDelegate = new ResizingDelegate<>(this);
        componentBehaviourDelegate = new ComponentBehaviourDelegate<>(this);
        recyclingDelegate = new SurfaceTextureBinder<>(this, TextureSurfaceHolder.getInstance());
    }

    public BaseAdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        visibilityDelegate = new ViewVisibilityTracker(this, visibleArea -> onVisibleAreaChanged((float) visibleArea));
        resizingDelegate = new ResizingDelegate<>(this);
        componentBehaviourDelegate = new ComponentBehaviourDelegate<>(this);
        recyclingDelegate = new SurfaceTextureBinder<>(this, TextureSurfaceHolder.getInstance());
    }

    @Override
    public @NonNull Observable<RateLimiter.RateState> getProgress() {
        return ProgressHolder.getInstance();
    }

    @Override
    public @NonNull Observer2<AdState> getAdState() {
        // The state holder is created on the first call and then shared by all views through a
        // static field.
        if (AdStateHolder.instance == null) {
            AdStateHolder.instance = new AdStateHolder();
        }
        return AdStateHolder.instance;
    }

    @Override
    public @NonNull Observable<PlayerStateType.PlayerState> getPlayerState() {
        return PlayerStateHolder.getInstance();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        MainViewTracker.getInstance().views.add(this);
        componentBehaviourDelegate.attach();
        visibilityDelegate.enable();
        // Gets a surface for this view from the shared holder and binds it, then installs a
        // listener that is given both the view and the holder so texture callbacks can reach them.
        recyclingDelegate.bindSurfaceTexture(recyclingDelegate.holder.acquireSurface(recyclingDelegate.view));
        recyclingDelegate.view.getTextureView().setSurfaceTextureListener(new RecyclingTextureListener(recyclingDelegate.view, recyclingDelegate.holder));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        componentBehaviourDelegate.detach();
        visibilityDelegate.disable();
        // Clears the texture listener so texture callbacks no longer reach this view after it
        // leaves the window; only then is the view removed from the tracker.
        recyclingDelegate.view.getTextureView().setSurfaceTextureListener(null);
        MainViewTracker.getInstance().views.remove(this);
    }

    @Override
    public @NonNull Observable<Boolean> getShutterState() {
        // The default flag is created on the first call and shared by all views.
        if (DefaultTrueFlag.instance == null) {
            DefaultTrueFlag.instance = new DefaultTrueFlag();
        }
        return DefaultTrueFlag.instance;
    }

    @Override
    public float getVisibleAreaPercentage() {
        // Returns the last area value the visibility tracker stored, not a fresh measurement.
        return visibilityDelegate.visibleArea;
    }

    @Override
    public @NonNull AudioModeController getVolume() {
        return VolumeHolder.getInstance();
    }

    public void onBecomeMainView() {
        // Repeats the surface acquire-and-bind step from onAttachedToWindow when this view becomes
        // the main view.
        recyclingDelegate.bindSurfaceTexture(recyclingDelegate.holder.acquireSurface(recyclingDelegate.view));
    }

    public void setAsset(@NonNull NativeAsset asset) {
        resizingDelegate.setAsset(asset);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The resizing helper receives the measure specs before the standard measurement runs.
        resizingDelegate.measure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onVisibilityChanged(@NonNull final View view, final int visibility) {
        super.onVisibilityChanged(view, visibility);
        // Each visibility change asks the tracker to update, so the visible-area figure follows
        // changes in the view's visibility.
        visibilityDelegate.update();
    }

    @Override
    public void setDisplayConfiguration(DisplayConfiguration displayConfiguration) {
        componentBehaviourDelegate.displayConfiguration = displayConfiguration;
        componentBehaviourDelegate.applyDisplayConfiguration();
    }

    private void onVisibleAreaChanged(final float visibleArea) {
        // The view is registered with the tracker on every area change, even when the method
        // returns early below because the SDK is disabled or unsupported.
        MainViewTracker.getInstance().views.add(this);

        final FeedAdCore feedAdCore = FeedAdCore.getInstance();
        if (!feedAdCore.isEnabled() || !FeedAd.isSupported()) {
            return;
        }
        final FeedAdService service = feedAdCore.service;
        if (service == null || !service.ready) {
            // remember the view until the service is ready
            feedAdCore.pendingView = new WeakReference<>(this);
        } else {
            service.reportVisibleArea(this, visibleArea);
        }
    }
}
