/*
 * Read-only description of an ad: its tag info, an optional label and a non-negative position.
 */
package com.zalnenor.android.min;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.TagInfo;

public interface AdInfo {
    @NonNull TagInfo getTagInfo();
    @Nullable String getLabel();

    @IntRange(from = 0L)
    int getPosition();
}
