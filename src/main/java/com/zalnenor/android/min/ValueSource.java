/*
 * Pairs a fixed name, returned by getText, with a supplier that is read anew on each
 * getOptionalText call, so the optional text may change between calls.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ValueSource implements ValueProvider2 {

	@NonNull public final String name;
	@NonNull public final ValueProvider<String> valueSupplier;

	public ValueSource(@NonNull String name, @NonNull ValueProvider<String> valueSupplier) {
		this.name = name;
		this.valueSupplier = valueSupplier;
	}

	@Override
	public
	@Nullable
	String getOptionalText() {
		return valueSupplier.get();
	}

	@Override
	public @NonNull
	String getText() {
		return name;
	}
}
