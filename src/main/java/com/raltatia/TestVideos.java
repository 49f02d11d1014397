/*
 * Defines fixed video test entries as SD and HD pairs: one pair references a clip by identifier
 * and the other by direct MP4 address. Each HD entry is derived from its SD entry through
 * VideoConfigItem.copy.
 */
package com.raltatia;

import org.jetbrains.annotations.NotNull;

public final class TestVideos {

    @NotNull
    public static final TestVideos INSTANCE = new TestVideos();

    @NotNull
    public static final VideoConfigItem YOUTUBE_SD = new VideoConfigItem(25, "SD", "99QCFOcv9uQ", "ExoPlayer-youtube");

    /**
     * The HD constants read the SD constants during static initialisation, so each SD field must
     * stay declared before its HD copy.
     */
    @NotNull
    public static final VideoConfigItem YOUTUBE_HD = VideoConfigItem.copy(YOUTUBE_SD, 0, "HD", null, 13);

    @NotNull
    public static final VideoConfigItem HOSTED_SD = new VideoConfigItem(
            25,
            "SD",
            "https://videotest.example/video/360_clipped.mp4",
            "ExoPlayer-hosted");

    @NotNull
    public static final VideoConfigItem HOSTED_HD = VideoConfigItem.copy(
            HOSTED_SD,
            0,
            "HD",
            "https://videotest.example/video/720_clipped.mp4",
            9);

}
