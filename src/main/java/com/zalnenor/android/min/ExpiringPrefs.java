/*
 * Returns a stored string only while its companion expiry timestamp still lies ahead of the
 * injected clock's current time.
 */
package com.zalnenor.android.min;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;

/**
 * Reads values from the "com.zalnenor.pref.aido" preferences that stay valid only until a stored
 * expiry timestamp.
 */
public class ExpiringPrefs {
    @NonNull
    public final ConfigSource config;
    @NonNull
    public final Context context;
    @NonNull
    public final ValueProvider<Calendar> clock;
    @NonNull public final ValueProvider<String> keyProvider;

    public ExpiringPrefs(@NonNull Context context, @NonNull ConfigSource config, @NonNull ValueProvider<Calendar> clock, @NonNull ValueProvider<String> keyProvider) {
        this.config = config;
        this.context = context.getApplicationContext();
        this.clock = clock;
        this.keyProvider = keyProvider;
    }

    /**
     * A missing expiry key reads as 0, so its value counts as expired and null is returned. Expiry
     * is inclusive: with expiresAt 5000 and the clock at 5000 the result is null. A valid expiry
     * with no stored string also yields null.
     */
    @Nullable
    public final String readValue(@NonNull String key, @NonNull String expiryKey) {
        SharedPreferences store = context.getSharedPreferences("com.zalnenor.pref.aido", Context.MODE_PRIVATE);
        final long expiresAt = store.getLong(expiryKey, 0);
        final boolean isExpired = clock.get().getTimeInMillis() >= expiresAt;
        if(isExpired) {
            return null;
        }
        return store.getString(key, null);
    }
}
