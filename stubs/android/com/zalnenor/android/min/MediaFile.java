// Stand-in for the zalnenor ad SDK's VAST media file, which the first commit lacks: compared by its
// URL and MIME type.
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import java.util.Objects;

public final class MediaFile {
    @NonNull public final String url;
    @NonNull public final String mimeType;

    public MediaFile(@NonNull String url, @NonNull String mimeType) {
        this.url = url;
        this.mimeType = mimeType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaFile)) return false;
        MediaFile other = (MediaFile) o;
        return url.equals(other.url) && mimeType.equals(other.mimeType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, mimeType);
    }
}
