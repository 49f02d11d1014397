/*
 * Immutable description of a media asset (URI, id, MIME type, size, bitrate and three layout
 * flags) with value semantics. Two instances are equal exactly when all nine fields match, and the
 * hash combines the same nine fields, so instances behave correctly as map keys and set members.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import java.net.URI;

public class NativeAssetImpl implements NativeAsset {
    @NonNull
    public final URI uri;

    @NonNull
    public final String assetId;

    @NonNull
    public final String mimeType;

    public final int height;

    public final int width;

    public final int bitrate;

    public final boolean scalable;

    public final boolean maintainAspectRatio;

    public final boolean responsive;

    /**
     * Callers pass width before height.
     */
    public NativeAssetImpl(@NonNull final URI uri, @NonNull final String assetId, @NonNull final String mimeType, final int width, final int height, final int bitrate, final boolean scalable, final boolean maintainAspectRatio, final boolean responsive) {
        this.uri = uri;
        this.assetId = assetId;
        this.mimeType = mimeType;
        this.height = height;
        this.width = width;
        this.bitrate = bitrate;
        this.scalable = scalable;
        this.maintainAspectRatio = maintainAspectRatio;
        this.responsive = responsive;
    }

    @NonNull
    @Override
    public String getAssetId() {
        return assetId;
    }

    @Override
    public int getBitrate() {
        return bitrate;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @NonNull
    @Override
    public String getMimeType() {
        return mimeType;
    }

    @NonNull
    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public boolean isMaintainAspectRatio() {
        return maintainAspectRatio;
    }

    @Override
    public boolean isResponsive() {
        return responsive;
    }

    @Override
    public boolean isScalable() {
        return scalable;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Requires exactly the same class, so a subclass instance is never equal to a
        // NativeAssetImpl, even when every field matches.
        if (o == null || NativeAssetImpl.class != o.getClass()) return false;
        NativeAssetImpl that = (NativeAssetImpl) o;
        // The cheap primitive comparisons run first; the URI and string comparisons are reached
        // only when all six primitives match.
        if (width != that.width) return false;
        if (height != that.height) return false;
        if (bitrate != that.bitrate) return false;
        if (scalable != that.scalable) return false;
        if (maintainAspectRatio != that.maintainAspectRatio) return false;
        if (responsive != that.responsive) return false;
        if (!uri.equals(that.uri)) return false;
        if (!assetId.equals(that.assetId)) return false;
        return mimeType.equals(that.mimeType);
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier hash over the nine fields that equals compares, taken in a fixed
        // order, so equal assets always hash alike; each boolean counts as 1 or 0. For example,
        // from a URI hash h, adding the id gives 31*h plus the id's hash.
        int result = uri.hashCode();
        result = 31 * result + assetId.hashCode();
        result = 31 * result + mimeType.hashCode();
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + bitrate;
        result = 31 * result + (scalable ? 1 : 0);
        result = 31 * result + (maintainAspectRatio ? 1 : 0);
        result = 31 * result + (responsive ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // The output starts with "ImmutableAsset" and labels the asset id as originalUrl, so
        // anything reading this text sees those labels rather than the field names.
        return "ImmutableAsset{" +
                "uri=" + uri +
                ", originalUrl='" + assetId + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", bitrate=" + bitrate +
                ", scalable=" + scalable +
                ", maintainAspectRatio=" + maintainAspectRatio +
                ", responsive=" + responsive +
                '}';
    }
}
