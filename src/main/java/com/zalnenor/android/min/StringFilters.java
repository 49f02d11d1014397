/*
 * Static predicates over strings; for both containsNone and containsAny a null or empty collection
 * yields true, so an absent filter list lets any text pass.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;

public class StringFilters {

    public static <T> boolean isNotNull(@Nullable T i) {
        return i != null;
    }

    public static boolean containsNone(@NonNull String text, @Nullable Collection<String> i) {
        if (i == null || i.isEmpty())
            return true;
        else {
            // Each part is tested as a plain substring of text, e.g. "video/mp4" contains "mp4".
            Filter<String> contained = text::contains;
            for (String part : i) {
                if (contained.accept(part))
                    return false;
            }
            return true;
        }
    }

    public static boolean containsAny(@NonNull String text, @Nullable Collection<String> i) {
        if (i == null || i.isEmpty())
            return true;
        else {
            Filter<String> contained = text::contains;
            for (String part : i) {
                if (contained.accept(part))
                    return true;
            }
            return false;
        }
    }
}
