/*
 * Passes each AdEventHandler callback on to every handler in the collection, in its iteration
 * order, and catches any Throwable separately for each handler. The collection is kept as given,
 * so changes its owner makes to it affect later calls. No callback returns a value or rethrows.
 */
package com.zalnenor.android.min;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;

public class CompositeAdListener implements AdEventHandler {

    @NonNull
    public final Collection<AdEventHandler> listeners;

    public CompositeAdListener(@NonNull Collection<AdEventHandler> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onPlaybackReady() {
        for (AdEventHandler listener : listeners) {
            try {
                listener.onPlaybackReady();
            } catch (Throwable t) {
                // A failing listener does not keep the others from being notified.
                listener.getClass();
                t.toString();
            }
        }
    }

    @Override
    public void setOverlayView(@Nullable View overlay) {
        for (AdEventHandler listener : listeners) {
            try {
                listener.setOverlayView(overlay);
            } catch (Throwable t) {
                listener.getClass();
                t.toString();
            }
        }
    }

    @Override
    public void onAdEvent(@NonNull NativeSessionData info) {
        for (AdEventHandler listener : listeners) {
            try {
                listener.onAdEvent(info);
            } catch (Throwable t) {
                listener.getClass();
                t.toString();
            }
        }
    }
}
