// Stand-in for the zalnenor ad SDK's user data interface, which the first commit lacks.
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.UserGender;

public interface DeviceInfo {
    @Nullable String getUserId();

    @NonNull UserGender getGender();

    int getAge();
}
