/*
 * Shares one video surface among ad views through a lazily created single instance. Only the main
 * view tracked by MainViewTracker may take or replace the held surface, and one listener is told
 * of each change. Storing a surface sets pendingRelease, which stops setListener from releasing
 * it.
 */
package com.zalnenor.android.min;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

public class TextureSurfaceHolder {
  @Nullable
  public SurfaceHolder surface;
  @Nullable
  public Listener<SurfaceHolder> listener;
  public boolean pendingRelease = false;

  public static TextureSurfaceHolder instance;

  @NonNull
  public static TextureSurfaceHolder getInstance() {
    if(instance == null) {
      instance = new TextureSurfaceHolder();
    }
    return instance;
  }

  /**
   * A view without a texture gets the held surface once and marks it pending release; a repeat
   * call like that gets null. A view with a texture takes over, at its measured size, only if it
   * is the main view; other views get null, as does any call while nothing is held and the view
   * has no texture.
   */
  @Nullable
  public SurfaceHolder acquireSurface(@NonNull BaseAdView2 adView) {
    Objects.toString(adView);
    final SurfaceTexture surfaceTexture = adView.getTextureView().getSurfaceTexture();
    if(surface != null || surfaceTexture != null) {
      if(surfaceTexture == null && !pendingRelease) {
        adView.toString();
        pendingRelease = true;
      } else if (surfaceTexture != null && adView.equals(MainViewTracker.getInstance().getMainView())) {
        // take the surface
        TextureView tv = adView.getTextureView();
        setSurface(new SurfaceHolder(surfaceTexture, tv.getMeasuredWidth(), tv.getMeasuredHeight()));
        adView.toString();
      } else {
        adView.toString();
        return null;
      }
      return surface;
    } else {
      return null;
    }
  }

  public final void setSurface(@Nullable SurfaceHolder newSurface) {
    Objects.toString(newSurface);
    pendingRelease = newSurface != null;
    this.surface = newSurface;

    if(listener != null) {
      listener.onChanged(newSurface);
    }
  }

  public void updateSurface(@NonNull SurfaceHolder updatedSurface, @NonNull BaseAdView2 releasedBy) {
    Objects.toString(updatedSurface);
    Objects.toString(releasedBy);
    final boolean isRegistered = surface != null;
    // Once a surface is held, updates from any view other than the main view are ignored.
    if (isRegistered && !releasedBy.equals(MainViewTracker.getInstance().getMainView())) {
      return;
    }
    setSurface(updatedSurface);
  }

  public void setListener(@Nullable Listener<SurfaceHolder> listener) {
    Objects.toString(listener);
    this.listener = listener;
    // Clearing the listener releases the held texture only when no release is pending.
    if(listener == null && surface != null && !pendingRelease) {
      surface.surfaceTexture.release();
      surface = null;
    }
  }
}
