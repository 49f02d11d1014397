// Stand-in for the Raltatia SDK's video test item, which the first commit lacks: duration, quality, URL
// and player. copy takes a mask whose set bits keep the source's field (bit 0 duration, 1 quality, 2 URL).
package com.raltatia;

public final class VideoConfigItem {
    public final int duration;
    public final String quality;
    public final String url;
    public final String player;

    public VideoConfigItem(int duration, String quality, String url, String player) {
        this.duration = duration;
        this.quality = quality;
        this.url = url;
        this.player = player;
    }

    public static VideoConfigItem copy(VideoConfigItem source, int duration, String quality, String url, int keepMask) {
        return new VideoConfigItem((keepMask & 1) != 0 ? source.duration : duration,
                (keepMask & 2) != 0 ? source.quality : quality, (keepMask & 4) != 0 ? source.url : url, source.player);
    }
}
