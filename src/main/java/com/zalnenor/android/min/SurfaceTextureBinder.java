package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Manages a surface texture.
 */
public class SurfaceTextureBinder<T extends PlayerView> {
    @NonNull
    public final T view;
    @NonNull
    public final TextureSurfaceHolder holder;

    /**
     * Creates a new {@link SurfaceTextureBinder}.
     *
     * @param view   An ad view.
     * @param holder A texture surface holder.
     */
    public SurfaceTextureBinder(@NonNull T view, @NonNull TextureSurfaceHolder holder) {
        this.view = view;
        this.holder = holder;
    }

    /**
     * Applies a new surface texture to the video view.
     *
     * @param holder The surface texture entry.
     */
    public final void bindSurfaceTexture(@Nullable SurfaceTextureEntry holder) {
        // A null entry keeps the current texture. The comparison is by reference, so the same
        // SurfaceTexture instance is never set twice.
        if (holder != null && holder.surfaceTexture != this.view.getTextureView().getSurfaceTexture()) {
            // Only replace a differing texture.
            this.view.getTextureView().setSurfaceTexture(holder.surfaceTexture);
        }
    }
}
