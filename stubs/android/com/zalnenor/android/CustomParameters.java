// Stand-in for the zalnenor ad SDK's custom targeting parameters interface, which the first commit lacks.
package com.zalnenor.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public interface CustomParameters {
    void setForPlacement(@NonNull String placement, @Nullable Map<String, String> params);

    void setGlobal(@Nullable Map<String, String> params);
}
