/*
 * Holds either a value or an error. The value constructor leaves error null, and the error
 * constructor requires a non-null throwable and leaves value null, so a null value with no error
 * is a valid success.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Result2<T> {

	@Nullable public final T value;
	@Nullable public final Throwable error;

	public Result2(@Nullable T value) {
		this.value = value;
		this.error = null;
	}

	public Result2(@NonNull Throwable error) {
		Optionals.requireValue(error, "error must not be null");
		this.error = error;
		this.value = null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Result2 result = (Result2) o;

		// Compares the errors first, then the values; two successes holding null are equal.
		if (error != null ? !error.equals(result.error) : result.error != null) return false;
		return (value != null ? value.equals(result.value) : result.value == null);
	}

	@Override
	public int hashCode() {
		int result = error != null ? error.hashCode() : 0;
		result = 31 * result + (value != null ? value.hashCode() : 0);
		return result;
	}

	@Override
	public @NonNull String toString() {
		if (error != null){
			return "Error Result: " + error.toString();
		}else if (value != null){
			// A success names the value's simple class, e.g. "Result: String: ok".
			return "Result: " + value.getClass().getSimpleName() + ": " + value.toString();
		}else{
			return "Result: null";
		}
	}
}
