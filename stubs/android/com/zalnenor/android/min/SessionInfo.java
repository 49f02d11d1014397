// Stand-in for the zalnenor ad SDK's session state interface, which the first commit lacks.
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

public interface SessionInfo {
    @NonNull SessionPhase getState();

    boolean isEnabled();
}
