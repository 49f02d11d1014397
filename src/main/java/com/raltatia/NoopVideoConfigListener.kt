/*
 * A VideoConfigListener that ignores every video config item it receives.
 */
package com.raltatia

class NoopVideoConfigListener : VideoConfigListener {
    override fun onVideoConfigItem(videoConfigItem: VideoConfigItem) {
        // No-op
    }
}
