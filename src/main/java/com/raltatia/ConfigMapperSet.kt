/*
 * Bundles the video, InnerTube and adaptive config mappers with an error logger into one value.
 */
package com.raltatia

class ConfigMapperSet(
    val videoConfigItemMapper: VideoConfigItemMapper,
    val innerTubeConfigMapper: InnerTubeConfigMapper,
    val adaptiveConfigMapper: AdaptiveConfigMapper,
    val crashReporter: ErrorLogger
)
