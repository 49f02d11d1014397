/*
 * Fans one View focus callback out to a list of listeners.
 */
package com.veltania.core.events;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each focus change on to every listener added, in the order they were added.
 */
public class CompositeOnFocusChangeListener implements View.OnFocusChangeListener {
    private final List<View.OnFocusChangeListener> listeners = new ArrayList<>();

    public void addOnFocusChangeListener(View.OnFocusChangeListener listener) {
        // Null is dropped here, so dispatch never meets a null entry. A listener added twice is
        // called twice.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Iterating over a copy lets a listener add another during dispatch; the new listener
        // first hears the next change.
        for (View.OnFocusChangeListener listener : new ArrayList<>(listeners)) {
            listener.onFocusChange(v, hasFocus);
        }
    }
}
