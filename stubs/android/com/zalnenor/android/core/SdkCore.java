// Stand-in for the zalnenor ad SDK's core singleton, which the first commit lacks: it holds the
// activity the SDK last saw in front (none until one is set).
package com.zalnenor.android.core;

import androidx.annotation.Nullable;

public final class SdkCore {
    private static final SdkCore INSTANCE = new SdkCore();

    @Nullable public volatile ActivityInfo currentActivity;

    public static SdkCore getInstance() {
        return INSTANCE;
    }

    @Nullable
    public ActivityInfo getCurrentActivity() {
        return currentActivity;
    }

    /** The activity in front, known by its hash code. */
    public static final class ActivityInfo {
        public final int activityHash;

        public ActivityInfo(int activityHash) {
            this.activityHash = activityHash;
        }
    }
}
