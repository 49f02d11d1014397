/*
 * A single-method callback that turns a tag string into non-null placement data.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

@FunctionalInterface
public interface TagResolver {
    @NonNull AdPlacementData resolve(@NonNull String tag);
}
