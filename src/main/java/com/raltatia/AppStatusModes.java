/*
 * Exposes a fixed app status mode, taken once from AppStatusDefaults, so getMode always returns
 * BACKGROUND.
 */
package com.raltatia;

import com.raltatia.sdk.domain.AppStatusMode;

import org.jetbrains.annotations.NotNull;

public final class AppStatusModes {

    @NotNull
    public static final AppStatusMode mode = AppStatusDefaults.DEFAULT_STATUS;

    @NotNull
    public static AppStatusMode getMode() { return mode; }

}
