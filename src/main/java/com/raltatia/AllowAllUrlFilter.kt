/*
 * Always returns true from await, so every url passes this waiter.
 */
package com.raltatia

class AllowAllUrlFilter(
    downloader: Downloader
) : ConditionWaiter {

    override fun await(url: String): Boolean {
        return true
    }
}
