/*
 * Holds the fixed default app status mode, BACKGROUND, which AppStatusModes reads.
 */
package com.raltatia;

import com.raltatia.sdk.domain.AppStatusMode;

import org.jetbrains.annotations.NotNull;

public final class AppStatusDefaults {


    @NotNull
    public static final AppStatusMode DEFAULT_STATUS = AppStatusMode.BACKGROUND;

}
