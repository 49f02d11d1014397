/*
 * Immutable pair of a required text and an optional text, each returned unchanged by its getter;
 * subclasses fix both at construction.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TextValueProvider implements ValueProvider2 {

    @NonNull
    public final String text;

    @Nullable
    public final String optionalText;

    public TextValueProvider(@NonNull final String text, @Nullable final String optionalText) {
        this.text = text;
        this.optionalText = optionalText;
    }

    @Nullable
    @Override
    public String getOptionalText() {
        return optionalText;
    }

    @NonNull
    @Override
    public String getText() {
        return text;
    }
}
