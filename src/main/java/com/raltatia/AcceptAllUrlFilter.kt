/*
 * A UrlFilter whose await answers true for every URL it is given.
 */
package com.raltatia

class AcceptAllUrlFilter(downloader: Downloader) : UrlFilter {
    override fun await(url: String): Boolean {
        return true
    }
}
