/*
 * Fetches a pin's note history, caches it whatever pin is current, and shows it only while that
 * pin is still the fragment's current one. A current result zeroes the load counter, and a stale
 * one decrements it, hiding the wait view when the counter reaches zero.
 */
package com.veltania.gasnow.fragments

import com.veltania.gasnow.entities.StationPushPin
import com.veltania.gasnow.requests.NoteHistoryRequest
import com.veltania.gasnow.views.NoteRecyclerAdapter

internal suspend fun SwipeFragment.loadNoteHistory(pin: StationPushPin) {
    runCatching { NoteHistoryRequest.query(pin.id, true) }.apply {
        if (isSuccess) {
            getOrThrow().also {
                // Cache the result
                noteHistoryCache.put(pin.id, it)
                // Make sure the request matches the current push pin
                if (pin.id == pushPin!!.id) {
                    noteHistoryLoadCount = 0
                    noteHistoryWaitView.setLoading(false)
                    noteHistoryRecyclerView.adapter = NoteRecyclerAdapter(requireContext(), it)
                    noteHistoryRecyclerView.adapter?.notifyDataSetChanged()
                } else if (noteHistoryLoadCount > 0 && --noteHistoryLoadCount <= 0)
                    noteHistoryWaitView.setLoading(false)
            }
        }
        // Failures follow the same counting, but nothing is cached.
        exceptionOrNull()?.apply {
            // Make sure the request matches the current push pin
            if (pin.id == pushPin!!.id) {
                noteHistoryLoadCount = 0
                noteHistoryWaitView.setLoading(false)
            } else if (noteHistoryLoadCount > 0 && --noteHistoryLoadCount <= 0)
                noteHistoryWaitView.setLoading(false)
        }
    }
}
