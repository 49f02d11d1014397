/*
 * Builds the map marker for a cluster of fuel-station pins, showing the cluster's pin count and
 * the cheapest filtered price. The constructor scans the cluster once and keeps the filtered
 * station with the lowest positive price. From that station it sets the base widget's minimized
 * flag, text color, cache key, z-order and alpha. getBitmap and getInfoTextBitmap then read that
 * state to draw a price-level overlay, the count and the price onto copies of the given bitmaps.
 */
package com.veltania.gasnow.widgets

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

import com.google.android.gms.maps.GoogleMap
import com.veltania.core.entities.ClusterPushPin
import com.veltania.core.entities.PushPinState
import com.veltania.core.utilities.CoreHelper
import com.veltania.core.widgets.ClusterMarkerWidget
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.FuelPrice
import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.entities.StationPushPin

import kotlin.math.min

class StationClusterMarkerWidget(private val _clusterPushPin: ClusterPushPin, googleMap: GoogleMap): ClusterMarkerWidget(_clusterPushPin, googleMap) {
    // Filtered station with the lowest defined price in the cluster
    private var cheapestPin: StationPushPin? = null

    companion object {
        /**
         * Sets the shared pin widths from dimension resources, once, when the class is initialized
         * and before any instance's init runs.
         */
        init {
            with(CoreHelper.context.resources) {
                ClusterMarkerWidget.bigWidth = getDimension(R.dimen.push_pin).toInt()
                ClusterMarkerWidget.smallWidth = getDimension(R.dimen.small_push_pin).toInt()
            }
        }
    }

    init {
        var hasFilteredPushPins = false

        _clusterPushPin.pushPins.forEach { pin ->
            if (pin.state.contains(PushPinState.FILTERED)) {
                // Prices at or below 0.0001 count as missing, so a zero price never becomes the
                // cheapest.
                if (pin is StationPushPin && pin.fuelPrice != null && pin.fuelPrice!!.price > 0.0001) {
                    if (cheapestPin == null) {
                        cheapestPin = pin
                    } else if (pin.fuelPrice!!.price < cheapestPin!!.fuelPrice!!.price) {
                        cheapestPin = pin
                    }
                }

                // Set for every filtered pin, priced or not, so a cluster can have filtered pins
                // and still be minimized.
                hasFilteredPushPins = true
            }
        }

        textFontName = "Bebas Neue"
        countFontName = "Thirsty Script"
        // With no priced filtered pin, cheapestPin stays null and the marker is minimized, so the
        // later !! uses on cheapestPin only run when it is non-null.
        isMinimized = cheapestPin?.state?.contains(PushPinState.MINIMIZED) ?: true
        cacheKey = ""

        if (!isMinimized) {
            if (cheapestPin!!.fuelPrice!!.level != FuelPrice.Level.NOT_DEFINED) {
                // Adds the level ordinal to the key, for example "l2" for ordinal 2, so markers
                // with different level overlays are cached apart.
                cacheKey += "l${cheapestPin!!.fuelPrice!!.level.ordinal}"
                textColor = Color.WHITE
            } else {
                textColor = Color.BLACK
            }
            zIndex = 80.0f
            alpha = if (hasFilteredPushPins) 1.0f else 0.7f
        } else {
            // Minimized clusters with filtered pins sit at 70, below full markers at 80.
            // Unfiltered ones drop to 1 and fade to 0.4.
            zIndex = if (hasFilteredPushPins) 70.0f else 1.0f
            alpha = if (hasFilteredPushPins) 1.0f else 0.4f
        }
    }

    override fun getBitmap(bitmap: Bitmap): Bitmap {
        var newBitmap = bitmap

        if (!isMinimized && cheapestPin!!.fuelPrice!!.level != FuelPrice.Level.NOT_DEFINED) {
            // Draws on a mutable copy so the passed-in bitmap stays unchanged.
            newBitmap = newBitmap.copy(newBitmap.config, true)
            val canvas = Canvas(newBitmap)
            val options = BitmapFactory.Options()
            // Decodes the level image at its raw pixel size; it is then scaled to exactly the
            // marker's size.
            options.inScaled = false
            val levelBitmap = BitmapFactory.decodeResource(CoreHelper.context.resources, cheapestPin!!.fuelPrice!!.level.toResourceId(), options)
            val tempBitmap = Bitmap.createScaledBitmap(levelBitmap, newBitmap.width, newBitmap.height, true)
            tempBitmap.density = options.inTargetDensity

            canvas.drawBitmap(tempBitmap, 0.0f, 0.0f, null)

            // createScaledBitmap can return its source when sizes already match, so the scaled
            // bitmap is recycled only when it is a separate object.
            if (tempBitmap != levelBitmap) {
                tempBitmap.recycle()
            }
            levelBitmap.recycle()
        }

        return newBitmap
    }

    override fun getInfoTextBitmap(bitmap: Bitmap): Bitmap {
        val newBitmap = bitmap.copy(bitmap.config, true)
        val canvas = Canvas(newBitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        val canvasWidth = newBitmap.width
        val canvasHeight = newBitmap.height

        paint.typeface = CoreHelper.getTypeface(countFontName)
        paint.isFakeBoldText = true
        // For a 100 px wide bitmap this gives 20 px text on full markers and about 33 px on
        // minimized ones.
        paint.textSize = canvasWidth / if (!isMinimized) 5.0f else 3.0f

        val bounds = Rect()
        val text = _clusterPushPin.size().toString()
        paint.getTextBounds(text, 0, text.length, bounds)

        if (!isMinimized) {
            // Starts at mid-width and shifts right by half the space the count leaves in a
            // width/1.9 slot. With width 100 and a 10 px count, that is 50 + (52.6 − 10) / 2 ≈
            // 71.3.
            canvas.drawText(text, canvasWidth / 2.0f + (canvasWidth / 1.9f - min(bounds.width().toFloat(), canvasWidth / 1.9f)) / 2.0f, canvasHeight * 0.19f, paint)

            // The count is drawn in the paint's default color; the price uses textColor and the
            // text font.
            paint.color = textColor
            paint.typeface = CoreHelper.getTypeface(textFontName)
            paint.isFakeBoldText = false

            // Electric stations show no price
            if (cheapestPin!!.fuelPrice == null || cheapestPin!!.fuelPrice!!.fuelType != FuelType.ELECTRIC) {
                if (cheapestPin!!.fuelPrice != null && cheapestPin!!.fuelPrice!!.price > 0.0001) {
                    // Uses the default locale, so the grouping and decimal separators follow the
                    // device's settings.
                    val priceText = String.format("%1$,.3f €", cheapestPin!!.fuelPrice!!.price)
                    CoreHelper.drawText(priceText, canvas, paint, canvas.width * textSizeRatio, 0.0f)
                } else {
                    CoreHelper.drawText("-.--- €", canvas, paint, canvas.width * textSizeRatio, 0.0f)
                }
            }
        } else {
            canvas.drawText(text, canvasWidth / 1.8f + (canvasWidth / 1.9f - min(bounds.width().toFloat(), canvasWidth / 1.9f)) / 2.0f, canvasHeight * 0.2f, paint)
        }

        return newBitmap
    }
}
