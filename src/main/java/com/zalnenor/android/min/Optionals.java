/*
 * Small null-handling helpers: run a callback only for a non-null value, map a nullable value or
 * return a fallback, and reject null arguments with IllegalArgumentException.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Optionals {
    public interface Outcome {
    }

    public static final Outcome present = new Outcome() {};
    public static final Outcome absent = present;

    /**
     * op runs only for a non-null value.
     */
    public static <T> Outcome ifPresent(T value, Listener<T> op) {
        if (value != null) {
            op.accept(value);
            return present;
        }
        return absent;
    }

    public static <T> T requireValue(@Nullable T option) {
        return requireValue(option, "argument is null");
    }

    @NonNull
    public static <T,U> U mapOr(@Nullable T option, @NonNull KeyExtractor<T,U> mapper, @NonNull U orElse) {
        // The mapper is never called for null. Its result is returned as it is, even if that
        // result is null.
        return (option != null) ? mapper.extract(option) : orElse;
    }

    /**
     * message becomes the exception text.
     */
    public static <T> T requireValue(@Nullable T option, String message) {
        if (option == null)
            throw new IllegalArgumentException(message);
        return option;
    }

    public static void ignore(Runnable task)
    {
        // does nothing
    }
}
