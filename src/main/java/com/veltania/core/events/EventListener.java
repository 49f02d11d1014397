/*
 * Declares a single no-argument callback, so a lambda can serve as the listener.
 */
package com.veltania.core.events;

/**
 * Called when a named event fires on the object the listener was added to.
 */
public interface EventListener {
    void onEvent();
}
