/*
 * Wraps a string provider as a value source named ADVERTISING_ID.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

public class AdvertisingIdValue extends ValueSource {
    public AdvertisingIdValue(@NonNull ValueProvider<String> aid) {
        super("ADVERTISING_ID",aid);
    }
}
