/*
 * Dereferences a weak reference that may itself be null, returning null both for a null reference
 * and for a cleared referent.
 */
package com.zalnenor.android.min;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

public class WeakRefs {
    @Nullable
    public static <T> T deref(@Nullable WeakReference<T> wr) {
        if (wr == null) {
            return null;
        }
        else {
            return wr.get();
        }
    }
}
