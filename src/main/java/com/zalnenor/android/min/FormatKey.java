/*
 * Value key made of a media file, width, height and scale, with equals and hashCode agreeing on
 * all four fields, so it can key hash maps and sets.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

public class FormatKey {

	@NonNull
	public final MediaFile format;
	public final int width, height;
	public final float scale;

	public FormatKey(@NonNull MediaFile format, int width, int height, float scale) {
		this.format = format;
		this.width = width;
		this.height = height;
		this.scale = scale;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FormatKey other = (FormatKey) o;

		if (width != other.width) return false;
		if (height != other.height) return false;
		if (Float.compare(other.scale, scale) != 0) return false;
		return format.equals(other.format);
	}

	@Override
	public int hashCode() {
		int result = format.hashCode();
		result = 31 * result + width;
		result = 31 * result + height;
		// Both zeros hash to 0, since -0.0f != +0.0f is false; Float.compare still tells them
		// apart in equals, and the shared hash is allowed.
		result = 31 * result + (scale != +0.0f ? Float.floatToIntBits(scale) : 0);
		return result;
	}
}
