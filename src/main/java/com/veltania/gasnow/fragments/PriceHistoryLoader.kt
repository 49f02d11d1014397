/*
 * Fetches a pin's price history, caches it, and redraws the chart for the given fuel type only
 * while that pin is still current. A current result zeroes the chart load counter, and a stale one
 * decrements it, hiding the wait view when the counter reaches zero.
 */
package com.veltania.gasnow.fragments

import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.entities.StationPushPin
import com.veltania.gasnow.requests.PriceHistoryRequest
import com.veltania.gasnow.utilities.ChartHelper

internal suspend fun SwipeFragment.loadPriceHistory(pin: StationPushPin, type: FuelType) {
    runCatching { PriceHistoryRequest.query(pin.id, true) }.apply {
        if (isSuccess) {
            getOrThrow().also {
                // Cache the result
                fuelPriceHistoryCache.put(pin.id, it)
                // Make sure the request matches the current push pin
                if (pin.id == pushPin!!.id) {
                    chartLoadCount = 0
                    chartWaitView.setLoading(false)
                    // Passes the pin's current fuel prices along with the fetched history.
                    ChartHelper.update(lineChart, true, it, pin.fuelPrices, type)
                } else if (chartLoadCount > 0 && --chartLoadCount <= 0)
                    chartWaitView.setLoading(false)
            }
        }
        // A failed request leaves the chart as it was.
        exceptionOrNull()?.apply {
            // Make sure the request matches the current push pin
            if (pin.id == pushPin!!.id) {
                chartLoadCount = 0
                chartWaitView.setLoading(false)
            } else if (chartLoadCount > 0 && --chartLoadCount <= 0)
                chartWaitView.setLoading(false)
        }
    }
}
