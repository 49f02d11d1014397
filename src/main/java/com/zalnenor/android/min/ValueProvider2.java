/*
 * Supplies one text that is always present and another that may be null.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ValueProvider2 {
    @NonNull String getText();
    @Nullable String getOptionalText();
}
