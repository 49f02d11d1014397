package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import java.net.URI;

/**
 * Interface describing the media data and attributes used to render a ad response.
 *
 */
public interface NativeAsset {
    /**
     * Get the resource asset uri.
     *
     * @return video file uri
     */
    @NonNull
    URI getUri();

    /**
     * Retrieve the {@link MediaFile#url} of the media object.
     *
     * @return asset mediafile id
     */
    @NonNull
    String getAssetId();

    /**
     * Media file mime type.
     *
     * @return resource mime type
     */
    @NonNull
    String getMimeType();

    /**
     * Height of the media file.
     *
     * @return height
     */
    int getHeight();

    /**
     * Width of the media file.
     *
     * @return width
     */
    int getWidth();

    /**
     * Desired bitrate of the video, if declared.
     *
     * @return declared bitrate
     */
    int getBitrate();

    /**
     * Check if the scalable attribute is set.
     *
     * @return flag value
     */
    boolean isScalable();

    /**
     * Check if the maintain aspect ratio attribute is set.
     *
     * @return flag value
     */
    boolean isMaintainAspectRatio();

    /**
     * Check if the media is responsive.
     *
     * @return flag value
     */
    boolean isResponsive();
}
