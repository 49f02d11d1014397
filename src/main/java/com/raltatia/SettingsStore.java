/*
 * Declares a settings store. Configuration values are looked up by key with a non-null fallback,
 * times are stored per key, and options are applied from a successful result, which may fail with
 * JSONException. Callers can also query enabled, active and ready states, a snapshot and a network
 * policy.
 */
package com.raltatia;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;

public interface SettingsStore {


    boolean isEnabled();

    void setFlag(boolean enabled);

    boolean contains(@NotNull String key);

    @NotNull
    Config2 getValue(@Nullable String key);

    @NotNull
    Config2 getDefaultValue();

    void applyOptions(@NotNull Result2.Success update) throws JSONException;

    @NotNull
    ConfigSnapshot getSnapshot();

    boolean isActive();

    long getTime(@NotNull String key);

    void putTime(@NotNull String key, long time);

    void clear();

    boolean isReady();

    void refresh();

    @NotNull
    NetworkPolicy getPolicy();
}
