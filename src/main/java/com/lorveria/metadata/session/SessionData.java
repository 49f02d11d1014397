/*
 * Exposes a session's state, start time, priority, event count and active flag, and accepts extra
 * key-value data.
 */
package com.lorveria.metadata.session;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface SessionData {

    void putExtras(@NotNull Map<String, ?> extras);

    int getState();

    long getStartTimeMillis();

    int getPriority();

    int getEventCount();

    boolean isActive();

}
