package com.zalnenor.android.min;

import androidx.annotation.Nullable;

/**
 * A value holder that notifies registered listeners. getValue may return null, so listeners and
 * readers must handle a missing value.
 */
public interface Observable<T> {
    /**
     * Registers the given listener.
     *
     * @param listener the listener.
     */
    void addListener(Listener<T> listener);

    /**
     * Gets the current value of the observable.
     *
     * @return the current value, might be null.
     */
    @Nullable
    T getValue();

    /**
     * Unregisters the given listener.
     *
     * @param listener the listener.
     */
    void removeListener(Listener<T> listener);
}
