/*
 * Holds one value and notifies registered listeners when it changes; values are compared with
 * equals, with null handled, so setting an equal value notifies nobody.
 */
package com.zalnenor.android.min;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class Observer2<T> implements Observable<T> {

    public final AtomicReference<T> value;

    public final List<Listener<T>> listeners;

    public Observer2(final T defaultValue) {
        this.value = new AtomicReference<>(defaultValue);
        this.listeners = new CopyOnWriteArrayList<>();
    }

    @Nullable
    @Override
    public T getValue() {
        return value.get();
    }

    @Override
    public void addListener(final Listener<T> listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void setValue(@Nullable final T newValue) {
        // getAndSet swaps atomically, so the comparison uses the value that was actually replaced.
        // For example, with "a" stored, setValue("a") notifies nobody, while setValue(null)
        // notifies every listener with null.
        if (!valuesEqual(newValue, value.getAndSet(newValue))) {
            synchronized (listeners) {
                // Listeners run while the list's lock is held, so adding or removing a listener
                // from another thread waits until all listeners have been called.
                for (final Listener<T> listener : listeners) {
                    listener.accept(newValue);
                }
            }
        }
    }

    public boolean valuesEqual(@Nullable final T newValue, @Nullable final T oldValue) {
        return (oldValue == null ? newValue == null : oldValue.equals(newValue));
    }

    @Override
    public void removeListener(final Listener<T> listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
