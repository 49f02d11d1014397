// Stand-in for the zalnenor ad SDK's session phase, which the first commit lacks.
package com.zalnenor.android.min;

public enum SessionPhase {
    IDLE
}
