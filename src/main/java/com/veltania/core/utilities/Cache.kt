/*
 * Holds values for a fixed lifetime: put stamps each value with the time it was stored, and get
 * returns null once that lifetime has passed. Expired entries are not removed, and the WeakHashMap
 * may drop an entry once its key is unreferenced elsewhere.
 */
package com.veltania.core.utilities

import java.util.WeakHashMap
import java.util.concurrent.TimeUnit

class Cache<K, V>(duration: Long, timeUnit: TimeUnit) {

    data class CacheEntry<V>(val value: V, val durationInMilliseconds: Long) {

        private val createdAt = currentTime()

        private fun currentTime(): Long {
            return System.currentTimeMillis()
        }

        fun isExpired(): Boolean {
            return currentTime() - createdAt > durationInMilliseconds
        }
    }

    private val entries = WeakHashMap<K, CacheEntry<V>>()
    private val durationMillis: Long = TimeUnit.MILLISECONDS.convert(duration, timeUnit)

    fun get(key: K): V? {
        return entries[key]?.let { if (it.isExpired()) null else it.value }
    }

    fun put(key: K, value: V) {
        entries[key] = CacheEntry(value, durationMillis)
    }
}
