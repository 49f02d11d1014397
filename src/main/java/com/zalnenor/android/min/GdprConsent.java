package com.zalnenor.android.min;

import androidx.annotation.Nullable;

/**
 * GDPR consent value; null becomes an empty string.
 */
public class GdprConsent extends TextValueProvider {
    public GdprConsent(@Nullable final String consent) {
        // The macro is named GDPRCONSENT; passing null gives the same value as passing an empty
        // string.
        super("GDPRCONSENT", consent == null ? "" : consent);
    }
}
