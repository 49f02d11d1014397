/*
 * Holds the settings for a video test: buffer sizes, timeouts, the list of test items, parser
 * settings and nested configs. The class is not a data class, so equals, hashCode and toString are
 * written by hand. Each of the three covers all twenty constructor fields in declaration order. A
 * field added to the constructor must be added to all three, or equal configs could hash
 * differently or print incompletely.
 */
package com.raltatia

class VideoConfig(
    val bufferForPlaybackAfterRebufferMs: Int,
    val bufferForPlaybackMs: Int,
    val maxBufferMs: Int,
    val minBufferMs: Int,
    val testLength: Long,
    val globalTimeoutMs: Long,
    val initialisationTimeoutMs: Long,
    val bufferingTimeoutMs: Long,
    val seekingTimeoutMs: Long,
    val tests: List<VideoConfigItem>,
    val videoInfoRequestTimeoutMs: Long,
    val youtubeUrlFormat: String,
    val useExoplayerAnalyticsListener: Boolean,
    val youtubeParserVersion: Int,
    val innerTubeConfig: InnerTubeConfig,
    val youtubeConsentUrl: String,
    val youtubePlayerResponseRegex: String,
    val youtubeConsentFormParamsRegex: String,
    val adaptiveConfig: AdaptiveConfig,
    val remoteUrlEndpoint: String
) {
    /**
     * Folds the fields with the usual 31 multiplier, letting Int overflow wrap. Int fields are
     * added directly and Long fields through hashCode. With the first two fields at 2000 and 2500,
     * result is 31 * 2000 + 2500 = 64500 before the third field.
     */
    override fun hashCode(): Int {
        var result = bufferForPlaybackAfterRebufferMs
        result = 31 * result + bufferForPlaybackMs
        result = 31 * result + maxBufferMs
        result = 31 * result + minBufferMs
        result = 31 * result + testLength.hashCode()
        result = 31 * result + globalTimeoutMs.hashCode()
        result = 31 * result + initialisationTimeoutMs.hashCode()
        result = 31 * result + bufferingTimeoutMs.hashCode()
        result = 31 * result + seekingTimeoutMs.hashCode()
        // Depends on the list's own hashCode, so both element order and element hashes count.
        result = 31 * result + tests.hashCode()
        result = 31 * result + videoInfoRequestTimeoutMs.hashCode()
        result = 31 * result + youtubeUrlFormat.hashCode()
        // The boolean contributes 1 or 0, matching the equals check on the same field.
        result = 31 * result + (if (useExoplayerAnalyticsListener) 1 else 0)
        result = 31 * result + youtubeParserVersion
        result = 31 * result + innerTubeConfig.hashCode()
        result = 31 * result + youtubeConsentUrl.hashCode()
        result = 31 * result + youtubePlayerResponseRegex.hashCode()
        result = 31 * result + youtubeConsentFormParamsRegex.hashCode()
        result = 31 * result + adaptiveConfig.hashCode()
        result = 31 * result + remoteUrlEndpoint.hashCode()
        return result
    }

    /**
     * Prints every field as name=value in declaration order; string fields, regex patterns
     * included, appear without quotes.
     */
    override fun toString(): String {
        return "VideoConfig(bufferForPlaybackAfterRebufferMs=$bufferForPlaybackAfterRebufferMs" +
                ", bufferForPlaybackMs=$bufferForPlaybackMs" +
                ", maxBufferMs=$maxBufferMs" +
                ", minBufferMs=$minBufferMs" +
                ", testLength=$testLength" +
                ", globalTimeoutMs=$globalTimeoutMs" +
                ", initialisationTimeoutMs=$initialisationTimeoutMs" +
                ", bufferingTimeoutMs=$bufferingTimeoutMs" +
                ", seekingTimeoutMs=$seekingTimeoutMs" +
                ", tests=$tests" +
                ", videoInfoRequestTimeoutMs=$videoInfoRequestTimeoutMs" +
                ", youtubeUrlFormat=$youtubeUrlFormat" +
                ", useExoplayerAnalyticsListener=$useExoplayerAnalyticsListener" +
                ", youtubeParserVersion=$youtubeParserVersion" +
                ", innerTubeConfig=$innerTubeConfig" +
                ", youtubeConsentUrl=$youtubeConsentUrl" +
                ", youtubePlayerResponseRegex=$youtubePlayerResponseRegex" +
                ", youtubeConsentFormParamsRegex=$youtubeConsentFormParamsRegex" +
                ", adaptiveConfig=$adaptiveConfig" +
                ", remoteUrlEndpoint=$remoteUrlEndpoint)"
    }

    override fun equals(other: Any?): Boolean {
        // The same instance is equal to itself without comparing any fields.
        if (this === other) return true
        // The class is final, so only another VideoConfig can pass this test.
        if (other !is VideoConfig) return false
        if (bufferForPlaybackAfterRebufferMs != other.bufferForPlaybackAfterRebufferMs) return false
        if (bufferForPlaybackMs != other.bufferForPlaybackMs) return false
        if (maxBufferMs != other.maxBufferMs) return false
        if (minBufferMs != other.minBufferMs) return false
        if (testLength != other.testLength) return false
        if (globalTimeoutMs != other.globalTimeoutMs) return false
        if (initialisationTimeoutMs != other.initialisationTimeoutMs) return false
        if (bufferingTimeoutMs != other.bufferingTimeoutMs) return false
        if (seekingTimeoutMs != other.seekingTimeoutMs) return false
        // List equality compares element by element in order, so the same items in a different
        // order are not equal.
        if (tests != other.tests) return false
        if (videoInfoRequestTimeoutMs != other.videoInfoRequestTimeoutMs) return false
        if (youtubeUrlFormat != other.youtubeUrlFormat) return false
        if (useExoplayerAnalyticsListener != other.useExoplayerAnalyticsListener) return false
        if (youtubeParserVersion != other.youtubeParserVersion) return false
        // The nested configs are compared with their own equals, so their rules decide the result
        // here.
        if (innerTubeConfig != other.innerTubeConfig) return false
        if (youtubeConsentUrl != other.youtubeConsentUrl) return false
        if (youtubePlayerResponseRegex != other.youtubePlayerResponseRegex) return false
        if (youtubeConsentFormParamsRegex != other.youtubeConsentFormParamsRegex) return false
        if (adaptiveConfig != other.adaptiveConfig) return false
        if (remoteUrlEndpoint != other.remoteUrlEndpoint) return false
        return true
    }
}
