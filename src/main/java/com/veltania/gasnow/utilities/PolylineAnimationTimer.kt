/*
 * Animates routes on a GoogleMap by drawing one coordinate list per tick of a java.util.Timer,
 * with each tick posting a new Polyline to the main looper. The two animations keep separate
 * state. start draws a route whose first part can be colored as a detour. itineraryStart draws
 * every segment list after a half-second delay. Each animation has its own timer, counter (-1 when
 * idle) and list of drawn polylines, so restarting one cancels its timer and removes only its own
 * lines.
 */
package com.veltania.gasnow.utilities

import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R
import java.util.Timer
import java.util.TimerTask

class PolylineAnimationTimer(private val _map: GoogleMap) {
    private lateinit var timer: Timer
    private lateinit var itineraryTimer: Timer
    /**
     * Five density-independent pixels in pixels, resolved on the first draw and shared by both
     * animations.
     */
    private val width: Float by lazy { CoreHelper.getContext().dpToPx(5).toFloat() }
    private val polylines = ArrayList<Polyline>()
    /**
     * Next entry for start to draw, or -1 when idle; the timer thread advances it.
     */
    private var index = -1
    /**
     * Number of leading entries in the combined route drawn in the detour color; 0 when only one
     * segment list was given.
     */
    private var detourStart = -1
    private val itineraryPolylines = ArrayList<Polyline>()
    private var itineraryIndex = -1

    fun clear() {
        polylines.forEach {it.remove()}
        polylines.clear()
    }

    fun itineraryClear() {
        itineraryPolylines.forEach {it.remove()}
        itineraryPolylines.clear()
    }

    /**
     * Flattens all segment lists into one queue, then after 500 ms draws one entry every 100 ms;
     * null input only cancels and clears.
     */
    fun itineraryStart(segmentPolylines: ArrayList<PolylineUtility.SegmentList>?) {
        if (itineraryIndex != -1) {
            itineraryTimer.cancel()
        }
        itineraryClear()
        if (segmentPolylines != null) {
            val segmentCoordinates = ArrayList<PolylineUtility.CoordinateList>()
            segmentPolylines.forEach { segment ->
                segmentCoordinates.addAll(segment)
            }
            val color = CoreHelper.getColor(R.color.trip_itinerary_color)
            itineraryIndex = 0
            itineraryTimer = Timer()
            itineraryTimer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    if (itineraryIndex < segmentCoordinates.size) {
                        val coordinates = segmentCoordinates[itineraryIndex]
                        // The entry is picked and the counter advanced on the timer thread, so the
                        // posted block draws that fixed entry even if the counter moves on.
                        itineraryIndex++
                        Handler(Looper.getMainLooper()).post {
                            val latLngs = ArrayList<LatLng>(coordinates.size).apply { coordinates.forEach { coordinate -> add(LatLng(coordinate.latitude, coordinate.longitude)) } }
                            val polyline = _map.addPolyline(
                                PolylineOptions()
                                    .addAll(latLngs)
                                    .width(width)
                                    .color(color)
                                    .geodesic(true)
                            )
                            itineraryPolylines.add(polyline)
                        }
                    } else {
                        // One tick after the last entry the counter returns to -1, so the next
                        // itineraryStart sees nothing running.
                        itineraryIndex = -1
                        itineraryTimer.cancel()
                    }
                }
            }, 500, 100)
        }
    }

    /**
     * Only the first two segment lists are used. With 4 and 3 entries, detourStart is 4: ticks 0–3
     * draw the detour color, ticks 4–6 the regular color, and the eighth tick ends the animation.
     */
    fun start(segmentPolylines: ArrayList<PolylineUtility.SegmentList>?) {
        if (index != -1) {
            timer.cancel()
            detourStart = -1
        }
        clear()
        // Null or empty input leaves the map cleared with no timer started.
        if (segmentPolylines != null && segmentPolylines.size > 0) {
            val coordinates: ArrayList<PolylineUtility.CoordinateList> = if (segmentPolylines.size == 1) {
                detourStart = 0
                segmentPolylines[0]
            } else {
                // Copies the first list so that appending the second leaves the caller's
                // SegmentList unchanged.
                val coordinates = ArrayList(segmentPolylines[0])
                detourStart = coordinates.size
                coordinates.addAll(segmentPolylines[1])
                coordinates
            }
            index = 0
            timer = Timer()
            // Starts at once and ticks every 50 ms, so n entries take about n × 50 ms to appear.
            timer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    if (index < coordinates.size) {
                        val coordinate = coordinates[index]
                        val isDetour = index < detourStart
                        index++
                        Handler(Looper.getMainLooper()).post {
                            val latLngs = ArrayList<LatLng>(coordinate.size).apply { coordinate.forEach { coordinate -> add(LatLng(coordinate.latitude, coordinate.longitude)) } }
                            // Segments before detourStart belong to the detour and get their own color
                            val polyline = _map.addPolyline(
                                PolylineOptions()
                                    .addAll(latLngs)
                                    .width(width)
                                    .color(CoreHelper.getColor(if (isDetour) R.color.itinerary_detour_color else R.color.itinerary_color))
                                    .geodesic(true)
                            )
                            polylines.add(polyline)
                        }
                    } else {
                        index = -1
                        timer.cancel()
                        detourStart = -1
                    }
                }
            }, 0, 50)
        }
    }

    companion object
}
