// Stand-in for the zalnenor ad SDK's base of device/user info providers, which the first commit lacks.
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class BaseInfoProvider {
    @NonNull public final ConfigSource source;

    public BaseInfoProvider(@NonNull ConfigSource source) {
        this.source = source;
    }

    @Nullable
    public abstract String getUserId();
}
