/*
 * Reports screen interactivity and keyguard lock state from the system managers given to the
 * constructor. Each query returns null instead of a value when its manager is absent, so callers
 * can tell unknown from false.
 */
package com.raltatia;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.os.PowerManager;

import androidx.annotation.Nullable;

public final class DeviceStateProbe implements RequestMiddleware {

    public PowerManager powerManager;
    public KeyguardManager keyguardManager;
    public SdkInstance sdk;

    /**
     * Any argument may be null; each query checks its manager on every call rather than at
     * construction.
     */
    public DeviceStateProbe(PowerManager powerManager,
                     KeyguardManager keyguardManager,
                     SdkInstance sdk) {
        this.powerManager = powerManager;
        this.keyguardManager = keyguardManager;
        this.sdk = sdk;
    }

    @Override
    @SuppressLint("NewApi")
    @Nullable
    public final Boolean isScreenInteractive() {
        if (powerManager == null) {
            return null;
        }
        return powerManager.isInteractive();
    }

    @Override
    @SuppressLint("NewApi")
    @Nullable
    public final Boolean isKeyguardLocked() {
        if (keyguardManager == null) {
            return null;
        }
        // Falls back to the older keyguard query when no SDK instance is set.
        return sdk != null ? keyguardManager.isKeyguardLocked() : keyguardManager.inKeyguardRestrictedInputMode();
    }
}
