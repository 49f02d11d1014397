/*
 * Immutable holder that pairs an advertising identifier string with a flag saying whether it is
 * valid; both getters return the values fixed at construction.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

public class AdIdentifierImpl implements AdIdentifier {

    @NonNull
    public final String value;

    public final boolean valid;

    public AdIdentifierImpl(@NonNull final String value, final boolean valid) {
        this.value = value;
        this.valid = valid;
    }

    @NonNull
    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean isValid() {
        return valid;
    }
}
