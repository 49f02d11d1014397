/*
 * Shows a single push pin as a map marker whose icon depends on resourceName and on whether the
 * pin is minimized. A "stateChanged" listener registered at construction maps each pin state to a
 * visual state. VISIBLE adds or refreshes the marker, CLUSTERED only hides it, and EXCLUDED
 * removes it and unsubscribes. Big icons draw the pin's distance on a copy of a cached base
 * bitmap, while minimized icons carry no text and are cached as finished descriptors; both caches
 * live in the companion object and are shared by every instance through cacheKey.
 */
package com.veltania.core.widgets

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.util.LruCache

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.veltania.core.animations.AnimationHelper
import com.veltania.core.entities.ItemPushPin
import com.veltania.core.entities.PushPinState
import com.veltania.core.events.EventListener
import com.veltania.core.utilities.CoreHelper

/**
 * Subclasses must set resourceName, textFontName and cacheKey before the first VISIBLE state,
 * because createIcon and getInfoTextBitmap read these lateinit fields.
 */
abstract class MarkerWidget(private val pushPin: ItemPushPin, private val map: GoogleMap) {
    protected lateinit var resourceName: String
    protected lateinit var textFontName: String
    protected lateinit var cacheKey: String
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
            val visualState = PushPinState.getVisualState(pushPin.state)
            applyVisualState(visualState)
        }

        val state = pushPin.state
        // Removing EXCLUDED from the state set lets a previously excluded pin be shown by this
        // fresh widget.
        state.remove(PushPinState.EXCLUDED)

        pushPin.addListener("stateChanged", stateListener!!)
    }

    private fun updateMarker() {
        val key = cacheKey

        if (marker == null) {
            marker = map.addMarker(
                MarkerOptions().position(CoreHelper.getLatLng(pushPin.mapLocation))
                    .icon(createIcon())
                    .anchor(0.5f, 0.83f)
                    .alpha(0f)
                    .zIndex(zIndex)
            )
            marker?.tag = pushPin
        } else if (key != lastCacheKey) {
            marker?.setIcon(createIcon())
            marker?.isVisible = true
        } else {
            marker?.isVisible = true
        }

        lastCacheKey = key

        AnimationHelper.animateAppear(marker, alpha)
    }

    // Big pins cache the base bitmap and draw text on a copy; small pins cache the finished icon.
    private fun createIcon(): BitmapDescriptor {
        val key = cacheKey
        val icon: BitmapDescriptor

        if (!isMinimized) {
            var b: Bitmap? = bitmapCache[key]

            if (b == null) {
                // The image name is "big_" plus resourceName; if that image is missing, the shared
                // "big__default" image is used instead.
                val sourceBitmap = CoreHelper.getScaledBitmap("big_$resourceName", bigWidth)
                val sourceOrDefaultBitmap = sourceBitmap ?: CoreHelper.getScaledBitmap("big__default", bigWidth)
                b = getBitmap(sourceOrDefaultBitmap)
                // The source is recycled only if getBitmap produced a different bitmap, since an
                // unchanged source is the one stored in the cache.
                if (sourceOrDefaultBitmap != b) {
                    sourceOrDefaultBitmap.recycle()
                }

                bitmapCache.put(key, b)
            }

            // Text is drawn on a copy, so the cached base bitmap stays clean for the next pin with
            // the same key.
            val textBitmap = getInfoTextBitmap(b)
            icon = BitmapDescriptorFactory.fromBitmap(textBitmap)
            textBitmap.recycle()
        } else {
            // Minimized icons have no per-pin text, so the finished descriptor itself can be
            // cached and reused.
            var i: BitmapDescriptor? = iconCache[key]

            if (i == null) {
                val sourceBitmap = CoreHelper.getScaledBitmap("small_$resourceName", smallWidth)
                val sourceOrDefaultBitmap = sourceBitmap ?: CoreHelper.getScaledBitmap("small__default", smallWidth)
                val b = getBitmap(sourceOrDefaultBitmap)
                if (sourceOrDefaultBitmap != b) {
                    sourceOrDefaultBitmap.recycle()
                }

                i = BitmapDescriptorFactory.fromBitmap(b)
                // The intermediate bitmap is recycled once the descriptor exists; later cache hits
                // return the descriptor without rebuilding anything.
                b.recycle()
                iconCache.put(key, i)
            }

            icon = i
        }

        return icon
    }

    private fun removeMarker() {
        if (stateListener != null) {
            // Unsubscribing makes EXCLUDED final for this widget, so later state changes of the
            // pin no longer reach it.
            pushPin.removeListener("stateChanged", stateListener!!)
            stateListener = null
        }

        marker?.remove()
        marker = null
    }

    private fun applyVisualState(visualState: PushPinState) {
        // Events that map to the current visual state are dropped, which avoids repeated icon work
        // and appear animations.
        if (this.visualState == visualState) return

        when (visualState) {
            PushPinState.VISIBLE -> updateMarker()
            // Clustering hides the marker but keeps it on the map, so a later VISIBLE with the
            // same key only unhides it.
            PushPinState.CLUSTERED -> marker?.isVisible = false
            PushPinState.EXCLUDED -> removeMarker()
            else -> {}
        }

        this.visualState = visualState
    }

    protected open fun getInfoTextBitmap(bitmap: Bitmap): Bitmap {
        val result = bitmap.copy(bitmap.config, true)
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        paint.typeface = CoreHelper.getTypeface(textFontName)
        paint.color = textColor

        // The distance text size is textSizeRatio times the bitmap width, which is 50 pixels for
        // the default 0.25 on a 200-pixel big pin.
        CoreHelper.drawDistance(
            pushPin.distance, isKilometerUnit, canvas, paint, canvas.width * textSizeRatio
        )

        return result
    }

    protected open fun getBitmap(bitmap: Bitmap): Bitmap {
        return bitmap
    }

    companion object {
        /**
         * Both caches are bounded by entry count: 32 on API 26 and newer, and 4 on older versions.
         */
        private val iconCache = LruCache<String, BitmapDescriptor>(
            if (Build.VERSION.SDK_INT >= 26) {
                32
            } else {
                4
            }
        )
        private val bitmapCache = LruCache<String, Bitmap>(
            if (Build.VERSION.SDK_INT >= 26) {
                32
            } else {
                4
            }
        )
        /**
         * These are shared pixel widths for scaling small and big images; bitmaps and descriptors
         * already cached keep the width they were built with.
         */
        var smallWidth: Int = 80
        var bigWidth: Int = 200
    }
}
