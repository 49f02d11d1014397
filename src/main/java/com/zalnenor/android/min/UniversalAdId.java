/*
 * Value object for a universal ad id's registry and value. Null or empty inputs are stored as
 * "unknown", so both fields are non-null, and equality and hashing compare both strings.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

// Simple container to keep registry and value of universal ad id
public class UniversalAdId {
    @NonNull
    public final String registry;

    @NonNull
    public final String value;

    public UniversalAdId(@Nullable String registry, @Nullable String value) {
        // For example, a null or "" registry becomes "unknown", so two ids with no registry and
        // the same value are equal.
        this.registry = (registry == null || registry.length() == 0) ? "unknown" : registry;
        this.value = (value == null || value.length() == 0) ? "unknown" : value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UniversalAdId that = (UniversalAdId) o;

        if (!registry.equals(that.registry)) return false;
        return value.equals(that.value);
    }

    @Override
    public int hashCode() {
        int result = registry.hashCode();
        // Combines both hashes with multiplier 31, consistent with equals.
        result = 31 * result + value.hashCode();
        return result;
    }
}
