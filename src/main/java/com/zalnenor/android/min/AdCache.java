package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Cache of ad data by key.
 */
public final class AdCache {

    public static AdCache instance;

    @NonNull
    public final Map<String, AdRequest2> entries = new HashMap<>();

    /**
     * Returns current singleton instance.
     *
     * @return Singleton instance.
     */
    @NonNull
    public static AdCache getInstance() {
        // The instance is created on the first call and then kept; this class never removes cache
        // entries.
        if (instance == null) {
            instance = new AdCache();
        }

        return instance;
    }

    /**
     * Returns the entry with given key from the cache, or {@code null} if there is none.
     */
    @Nullable
    public synchronized AdRequest2 get(@Nullable String key) {
        // HashMap accepts a null key; it finds nothing as long as put is only called with non-null
        // keys.
        return entries.get(key);
    }

    /**
     * Puts an entry to the cache by given key.
     */
    public synchronized void put(@NonNull String key, @NonNull AdRequest2 entry) {
        Objects.toString(entry);
        // An existing entry under the same key is replaced.
        entries.put(key, entry);
    }

}
