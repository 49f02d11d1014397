/*
 * Builds the map marker image for one fuel station pin. The constructor reads the pin's state and
 * the current vehicle settings once to set size mode, colour, z-order, opacity and a cache key
 * naming every badge. getBitmap then draws those badges around the base pin, and getInfoTextBitmap
 * writes the price over a copy of a bitmap. Both read the flags set in the constructor, while
 * getNoteType reads the pin's note and the vehicle settings again on each call.
 */
package com.veltania.gasnow.widgets

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import com.google.android.gms.maps.GoogleMap
import com.veltania.core.entities.PushPinState
import com.veltania.core.utilities.CoreHelper
import com.veltania.core.widgets.MarkerWidget
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.FuelPrice
import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.entities.NoteType
import com.veltania.gasnow.entities.StationPushPin

class StationMarkerWidget: MarkerWidget {
    companion object {
        private val TAG = StationMarkerWidget::class.java.simpleName
        /**
         * Runs once, on first use of the companion, so CoreHelper.context must already be set by
         * then.
         */
        init {
            val resources = CoreHelper.context.resources
            bigWidth = resources.getDimension(R.dimen.push_pin).toInt()
            smallWidth = resources.getDimension(R.dimen.small_push_pin).toInt()
        }
    }

    private val pushPin: StationPushPin
    
    /**
     * Set once in the constructor from the pin state and read again by both drawing methods.
     */
    private var filtered = false
    private var unknown = false
    private var hasBadges = false
    
    constructor(_pushPin: StationPushPin, googleMap: GoogleMap): super(_pushPin, googleMap) {
        this.pushPin = _pushPin
        this.textFontName = "Bebas Neue"
        
        resourceName = pushPin.brand.toResourceName()
        isMinimized = pushPin.state.contains(PushPinState.MINIMIZED)
        filtered = pushPin.state.contains(PushPinState.FILTERED)
        unknown = pushPin.state.contains(PushPinState.UNKNOWN)

        // The cache key encodes every badge drawn on the marker
        var key = "b${pushPin.brand.ordinal}"
        hasBadges = true

        // For example, brand ordinal 3 on a closed freeway station whose price is for fuel type
        // ordinal 2 at level ordinal 1 gives "b3_f_c_t2_l1".
        if (pushPin.isFreeway) {
            key += "_f"
            hasBadges = true
        }
        if (pushPin.isClosed == true) {
            key += "_c"
            hasBadges = true
        }

        if (!isMinimized) {
            val price = pushPin.fuelPrice
            // Prices at or below 0.0001 count as no price, both here and in the drawing methods.
            if (price != null && price.price > 0.0001) {
                // The fuel type is added only when it differs from the vehicle's fuel type, which
                // is the same test getBitmap uses before it draws the fuel type badge.
                if (price.fuelType != ApplicationSettings.vehicle.fuelType) {
                    key += "_t${price.fuelType.ordinal}"
                }
                if (price.level != FuelPrice.Level.NOT_DEFINED) {
                    key += "_l${price.level.ordinal}"
                }
                textColor = Color.WHITE
            } else {
                if (pushPin.fuelPrice?.fuelType == FuelType.ELECTRIC) {
                    key += "_e"
                }
                textColor = Color.BLACK
            }

            zIndex = 100.0f
            // Full-size pins draw above minimized ones (z 100 against 90 or 10), and filtered pins
            // stay fully opaque while the others fade.
            alpha = if (filtered) 1.0f else 0.7f
        } else {
            val price = pushPin.fuelPrice
            if (price != null && price.price > 0.0001 && price.fuelType != ApplicationSettings.vehicle.fuelType) {
                key += "_t${price.fuelType.ordinal}"
            }
            zIndex = if (filtered) 90.0f else 10.0f
            alpha = if (filtered) 1.0f else 0.4f
        }

        // The question-mark badge needs both flags.
        if (filtered && unknown) {
            key += "_u"
            hasBadges = true
        }
        if (getNoteType() != NoteType.NOT_DEFINED) {
            key += "_n${getNoteType().ordinal}"
            hasBadges = true
        }

        // The key has to change whenever the drawn image changes, or a cached bitmap for a
        // different badge set would be reused.
        cacheKey = key
    }

    /**
     * Decodes a drawable into a width-by-width square. When scaling produced a new bitmap, the
     * decoded source is recycled, so only the returned bitmap stays valid.
     */
    private fun decodeScaledResource(id: Int, options: BitmapFactory.Options, width: Int): Bitmap {
        val bitmap = BitmapFactory.decodeResource(CoreHelper.context.resources, id, options)
        val scaled = Bitmap.createScaledBitmap(bitmap, width, width, true)
        scaled.density = options.inTargetDensity

        if (bitmap != scaled) {
            bitmap.recycle()
        }

        return scaled
    }
    
    // Note type shown as a badge on the marker, NOT_DEFINED when none is shown
    private fun getNoteType(): NoteType {
        val note = pushPin.note ?: return NoteType.NOT_DEFINED

        // Notes of type BACK_TO_NORMAL, TEXT and PRICE_ERROR show no badge. A note whose own type
        // is NOT_DEFINED shows a WARNING badge, and any other type shows itself.
        return when {
            note.type == NoteType.BACK_TO_NORMAL
                    || note.type == NoteType.TEXT
                    || note.type == NoteType.PRICE_ERROR -> {
                NoteType.NOT_DEFINED
            }
            // The station is marked unavailable only if every listed fuel the vehicle uses is out.
            // For example, with vehicle fuels {A, B}, prices for A, B and C, and A unavailable, B
            // remains, so no badge is shown. Each entry removes only one match from the list.
            // Without a list of prices, the check falls back to the vehicle's main fuel type
            // alone.
            note.type == NoteType.UNAVAILABILITY_OF_FUELS -> {
                val unavailableFuelTypes = note.unavailableFuelTypes
                if (unavailableFuelTypes != null && pushPin.fuelPrices.isNotEmpty()) {
                    val availableFuelTypes = ArrayList<FuelType>()
                    val vehicleFuelTypes = ApplicationSettings.vehicle.fuelTypes
                    for (price in pushPin.fuelPrices) {
                        if (vehicleFuelTypes.contains(price.fuelType)) {
                            availableFuelTypes.add(price.fuelType)
                        }
                    }
                    for (unavailableFuelType in unavailableFuelTypes) {
                        availableFuelTypes.remove(unavailableFuelType)
                    }
                    if (availableFuelTypes.size == 0) {
                        NoteType.UNAVAILABILITY_OF_FUELS
                    } else {
                        NoteType.NOT_DEFINED
                    }
                } else {
                    if (unavailableFuelTypes != null && unavailableFuelTypes.contains(ApplicationSettings.vehicle.fuelType)) {
                        NoteType.UNAVAILABILITY_OF_FUELS
                    } else {
                        NoteType.NOT_DEFINED
                    }
                }
            }
            note.type == NoteType.NOT_DEFINED -> {
                NoteType.WARNING
            }
            else -> {
                note.type
            }
        }
    }
    
    override fun getBitmap(bitmap: Bitmap): Bitmap {

        val options = BitmapFactory.Options()
        // With scaling off, resources decode at their stored pixel size, and the later
        // createScaledBitmap calls set the final size.
        options.inScaled = false

        // For a pin 100 px wide, iconSize is 28, badgeBitmapOffsetX is 8.4 and badgeBitmapOffsetY
        // is 20. Despite its name, badgeBitmapOffsetX is passed as the top coordinate when badges
        // are drawn.
        var iconSize = (bitmap.width * 0.28).toInt()
        var badgeBitmapOffsetX = iconSize * 0.3f
        var badgeBitmapOffsetY = getBadgeOffset(bitmap)
        var canvasWidth = bitmap.width

        var canvasBitmap: Bitmap?
        val canvas: Canvas
        if (!isMinimized) {
            if (hasBadges) {
                // The canvas is taller by badgeBitmapOffsetY and the pin is drawn that far down,
                // which leaves a strip above it for badges.
                canvasBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height + badgeBitmapOffsetY.toInt(), bitmap.config)
                canvas = Canvas(canvasBitmap!!)
                canvas.drawBitmap(bitmap, 0.0f, badgeBitmapOffsetY, null)
            } else {
                canvasBitmap = null
                canvas = Canvas(bitmap)
                canvasWidth = bitmap.width
            }

            val price = pushPin.fuelPrice
            // The level image is scaled to the full pin size and laid over the pin at the same
            // offset.
            if (price != null && price.price > 0.0001 && price.level != FuelPrice.Level.NOT_DEFINED) {
                val resources = CoreHelper.context.resources
                val infoBitmap = BitmapFactory.decodeResource(resources, price.level.toResourceId(), options)
                val scaledInfoBitmap = Bitmap.createScaledBitmap(infoBitmap, bitmap.width, bitmap.height, true)
                scaledInfoBitmap.density = options.inTargetDensity
                canvas.drawBitmap(scaledInfoBitmap, 0.0f, badgeBitmapOffsetY, null)

                if (scaledInfoBitmap != infoBitmap) {
                    scaledInfoBitmap.recycle()
                }
                infoBitmap.recycle()
            } else if (price != null && price.fuelType == FuelType.ELECTRIC) {
                // The electric icon is 80% of iconSize, centred horizontally and placed 45% of the
                // way down the pin.
                val newWidth = iconSize * 0.8f
                val offset = (canvasWidth - newWidth) / 2
                val iconBitmap = decodeScaledResource(R.drawable.fuel_types_electric_black, options, newWidth.toInt())
                canvas.drawBitmap(iconBitmap, offset, badgeBitmapOffsetY + bitmap.height * 0.45f, null)
                iconBitmap.recycle()
            }
        } else {
            // For a minimized pin 50 px wide, iconSize is 30 and the canvas is 90 px wide, with
            // the pin centred at x = 20.
            iconSize = (bitmap.width * 0.6).toInt()
            badgeBitmapOffsetX = iconSize * 0.1f
            if (hasBadges) {
                canvasBitmap = Bitmap.createBitmap((bitmap.width * 1.8).toInt(), bitmap.height + badgeBitmapOffsetY.toInt(), bitmap.config)
                canvas = Canvas(canvasBitmap!!)
                canvasWidth = canvasBitmap.width
                canvas.drawBitmap(bitmap, (canvasWidth - bitmap.width) / 2.0f, badgeBitmapOffsetY, null)
            } else {
                canvasBitmap = null
                canvas = Canvas(bitmap)
                canvasWidth = bitmap.width
            }
        }

        if (pushPin.isFreeway) {
            // For example, with a canvas 100 px wide and iconSize 28, the freeway icon starts at
            // 50 - 39.2 = 10.8.
            val offset = canvasWidth / 2.0f - iconSize * 1.4f
            val iconBitmap = decodeScaledResource(R.drawable.freeway, options, iconSize)
            canvas.drawBitmap(iconBitmap, offset, badgeBitmapOffsetX, null)
        }
        if (pushPin.isClosed == true) {
            val iconBitmap = decodeScaledResource(R.drawable.popup_closed, options, iconSize)
            canvas.drawBitmap(iconBitmap, 0.0f, badgeBitmapOffsetX + iconSize * 0.9f, null)
        }

        var offset: Float
        var badgeBitmap: Bitmap

        run {
            val price = pushPin.fuelPrice
            // The fuel type badge is skipped when there is no price or the price is for the
            // vehicle's own fuel type, matching the "_t" suffix in the cache key.
            if (price == null || price.price <= 0.0001 || price.fuelType == ApplicationSettings.vehicle.fuelType) {
                return@run
            }
            // This centres the badge over the original pin width and draws it at the very top of
            // the canvas.
            offset = (bitmap.width - iconSize) / 2.0f

            badgeBitmap = decodeScaledResource(price.fuelType.toResourceId(), options, iconSize)
            canvas.drawBitmap(badgeBitmap, offset, 0.0f, null)
        }

        if (filtered && unknown) {
            offset = canvasWidth / 2.0f + iconSize * 0.4f

            badgeBitmap = decodeScaledResource(R.drawable.map_pin_question, options, iconSize)
            canvas.drawBitmap(badgeBitmap, offset, badgeBitmapOffsetX, null)
        }

        // The note badge is right-aligned against the canvas edge, at the same height as the
        // closed badge.
        if (getNoteType() != NoteType.NOT_DEFINED) {
            badgeBitmap = decodeScaledResource(getNoteType().toResourceId(true), options, iconSize)
            canvas.drawBitmap(badgeBitmap, (canvasWidth - iconSize).toFloat(), badgeBitmapOffsetX + iconSize * 0.9f, null)
        }

        // When no separate canvas was created, the badges were drawn straight into the bitmap that
        // was passed in.
        return canvasBitmap ?: bitmap
    }

    override fun getInfoTextBitmap(bitmap: Bitmap): Bitmap {

        // The text goes on a mutable copy, so the bitmap that was passed in is left unchanged.
        val infoWindow = bitmap.copy(bitmap.config, true)
        val canvas = Canvas(infoWindow)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.typeface = CoreHelper.getTypeface(textFontName)
        paint.color = textColor

        val price = pushPin.fuelPrice
        if (price != null && price.price > 0.0001) {
            // Formats with three decimals and grouping in the default locale, for example 1.659
            // becomes "1.659 €".
            val priceString = String.format("%1$,.3f \u20AC", price.price)
            // Uses the same offset that getBitmap applies to the pin, so the text moves down by
            // the same amount.
            CoreHelper.drawText(priceString, canvas, paint, canvas.width * textSizeRatio, getBadgeOffset(bitmap))
        } else {
            CoreHelper.drawText("-.--- \u20AC", canvas, paint, canvas.width * textSizeRatio, getBadgeOffset(bitmap))
        }

        return infoWindow
    }

    private fun getBadgeOffset(bitmap: Bitmap): Float {
        // For a pin 100 px wide, this gives a 20 px badge strip.
        return if (hasBadges) bitmap.width * 0.2f else 0.0f
    }
}
