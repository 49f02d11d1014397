/*
 * Draws a map marker for a cluster of push pins, showing the cluster's item count and, when not
 * minimized, the distance to its closest pin. The constructor subscribes to the pin's
 * "stateChanged" event. Each event is mapped to a visual state and passed to applyVisualState,
 * which creates or refreshes the marker on VISIBLE and tears it down on EXCLUDED. Big base bitmaps
 * are shared across instances through a companion LRU cache keyed by cacheKey, and the count and
 * distance are painted onto a copy of the base bitmap.
 */
package com.veltania.core.widgets

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.util.LruCache

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.veltania.core.animations.AnimationHelper
import com.veltania.core.entities.ClusterPushPin
import com.veltania.core.entities.PushPinState
import com.veltania.core.events.EventListener
import com.veltania.core.utilities.CoreHelper

import kotlin.math.min

/**
 * Subclasses must assign cacheKey, textFontName and countFontName before the pin first reports
 * VISIBLE, because updateMarker and getInfoTextBitmap read these lateinit fields and would throw
 * otherwise.
 */
abstract class ClusterMarkerWidget(private val clusterPushPin: ClusterPushPin, private val map: GoogleMap) {
    private val clusterBitmap: Bitmap
    protected lateinit var textFontName: String
    protected lateinit var countFontName: String
    protected lateinit var cacheKey: String
    /**
     * This holds the key the current icon was built with, so a later VISIBLE with an equal key
     * keeps the existing icon instead of redrawing it.
     */
    private var lastCacheKey: String? = null
    protected var alpha: Float = 1f
    protected var zIndex: Float = 1f
    protected var textColor: Int = Color.BLACK
    protected var isKilometerUnit: Boolean = true
    protected var textSizeRatio: Float = 0.25f
    protected var isMinimized: Boolean = false
    private var marker: Marker? = null
    private var visualState: PushPinState = PushPinState.NOT_DEFINED
    private var stateListener: EventListener? = null

    init {
        stateListener = EventListener {
            val visualState = PushPinState.getVisualState(clusterPushPin.state)
            applyVisualState(visualState)
        }

        val state = clusterPushPin.state
        // Clearing EXCLUDED from the pin's state set lets a pin that was excluded earlier be shown
        // again by this new widget.
        state.remove(PushPinState.EXCLUDED)

        clusterPushPin.addListener("stateChanged", stateListener!!)
        // The small bitmap is built once per widget and is only ever copied in getInfoTextBitmap,
        // so it is never drawn on directly.
        clusterBitmap = CoreHelper.getScaledBitmap("cluster_pin", smallWidth)
    }

    private fun updateMarker() {
        val key = cacheKey

        if (marker == null) {
            // A new marker starts fully transparent and is faded in to alpha by animateAppear
            // below; the anchor puts the point 83% down the icon, horizontally centred, on the map
            // location.
            marker = map.addMarker(
                MarkerOptions().position(CoreHelper.getLatLng(clusterPushPin.mapLocation))
                    .icon(createIcon())
                    .anchor(0.5f, 0.83f)
                    .alpha(0f)
                    .zIndex(zIndex)
            )
            marker?.tag = clusterPushPin
        } else if (key != lastCacheKey) {
            marker!!.setIcon(createIcon())
            marker!!.isVisible = true
        }

        lastCacheKey = key

        AnimationHelper.animateAppear(marker, alpha)
    }

    // Minimized pins draw on the small cluster bitmap; others on a cached big bitmap.
    private fun createIcon(): BitmapDescriptor {
        val key = cacheKey
        val bitmap: Bitmap

        if (isMinimized) {
            bitmap = getInfoTextBitmap(clusterBitmap)
        } else {
            // Cached base bitmaps are shared by every instance with the same cacheKey, so the key
            // has to capture everything that getBitmap changes.
            var b: Bitmap? = bitmapCache[key]

            if (b == null) {
                val sourceBitmap = CoreHelper.getScaledBitmap("big_cluster_pin", bigWidth)
                b = getBitmap(sourceBitmap)
                // When getBitmap returns the source unchanged, that source is the bitmap being
                // cached, so it is kept rather than recycled.
                if (sourceBitmap != b) {
                    sourceBitmap.recycle()
                }

                bitmapCache.put(key, b)
            }

            bitmap = getInfoTextBitmap(b)
        }

        val icon = BitmapDescriptorFactory.fromBitmap(bitmap)
        // Only the drawn copy is recycled here; the cached base bitmap stays usable because
        // getInfoTextBitmap drew on a copy of it.
        bitmap.recycle()
        return icon
    }

    private fun removeMarker() {
        if (stateListener != null) {
            // Unregistering makes EXCLUDED final for this widget: no later state change reaches
            // it, so showing the pin again needs a new widget.
            clusterPushPin.removeListener("stateChanged", stateListener!!)
            stateListener = null
        }

        marker?.remove()
        marker = null
    }

    private fun applyVisualState(visualState: PushPinState) {
        // Repeated events with the same visual state are ignored, so the marker is not re-added or
        // re-animated.
        if (this.visualState == visualState) return

        when (visualState) {
            PushPinState.VISIBLE -> updateMarker()
            PushPinState.EXCLUDED -> removeMarker()
            else -> {}
        }

        this.visualState = visualState
    }

    protected open fun getInfoTextBitmap(bitmap: Bitmap): Bitmap {
        val result = bitmap.copy(bitmap.config, true)
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val w: Int = result.width
        val h: Int = result.height
        paint.typeface = CoreHelper.getTypeface(countFontName)

        paint.isFakeBoldText = true
        // Text size follows bitmap width: a 200-pixel big pin gets 40-pixel text, and an 80-pixel
        // minimized pin gets about 26.7.
        paint.textSize = w / (if (!isMinimized) 5f else 3f)

        val size = clusterPushPin.size().toString()
        val bounds = Rect()

        paint.getTextBounds(size, 0, size.length, bounds)

        if (!isMinimized) {
            // The count is centred in a slot of width w/1.9 that starts at the middle of the
            // bitmap. For w = 200, t ≈ 105.3, so a 60-pixel-wide count starts at 100 + 22.6 ≈
            // 122.6, and text wider than t starts at 100.
            val t = w / 1.9f

            canvas.drawText(
                size,
                w / 2f + (t - min(bounds.width().toFloat(), t)) / 2f,
                h * 0.19f,
                paint
            )

            paint.color = textColor
            paint.typeface = CoreHelper.getTypeface(textFontName)
            paint.isFakeBoldText = false

            // The distance is drawn in the text font and textColor, while the count above used the
            // paint's default black.
            CoreHelper.drawDistance(
                clusterPushPin.closestPushPin!!.distance,
                isKilometerUnit,
                canvas,
                paint,
                canvas.width * textSizeRatio
            )
        } else {
            val t = w / 1.9f

            canvas.drawText(
                size,
                w / 1.8f + (t - min(bounds.width().toFloat(), t)) / 2f,
                h * 0.2f,
                paint
            )
        }

        return result
    }

    protected open fun getBitmap(bitmap: Bitmap): Bitmap {
        return bitmap
    }

    companion object {
        /**
         * These are the pixel widths for scaling the pin images. As companion vars they affect
         * every later icon of every instance, but cached big bitmaps keep their old size.
         */
        var smallWidth: Int = 80
        var bigWidth: Int = 200
        /**
         * The cache holds at most 4 base bitmaps on API 26 and newer and 2 on older versions,
         * counted as entries, not bytes.
         */
        private val bitmapCache = LruCache<String, Bitmap>(
            if (Build.VERSION.SDK_INT >= 26) {
                4
            } else {
                2
            }
        )
    }
}
