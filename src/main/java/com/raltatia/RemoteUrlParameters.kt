/*
 * Groups the platform, quality and video id strings passed around as one value.
 */
package com.raltatia

data class RemoteUrlParameters(
    val platform: String,
    val quality: String,
    val videoId: String
)
