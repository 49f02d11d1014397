package com.veltania.gasnow.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat

/**
 * The app's switch, used from layouts (price alert, itinerary options and report closure switches).
 */
class SwitchWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwitchCompat(context, attrs)
