/*
 * Gathers shared helpers for views and station data: Context and View extensions for density
 * conversion, bar and screen heights, margins, and layout and scroll callbacks, plus the Utilities
 * object. Utilities builds styled price, distance, duration and relative-time text, packs payment
 * and service sets into bit masks, reads and writes opening-hours JSON, and decides whether a
 * station passes the vehicle filters. Its set and confirm helpers stamp ValueLog entries keyed by
 * type key, and the canConfirm helpers read those same maps to throttle repeat confirmations. Bar
 * heights, view heights and the country table are cached in process-wide state on first use.
 */
package com.veltania.gasnow.utilities

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.google.android.gms.maps.model.LatLng
import com.veltania.adnow.utilities.Helper
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.Country
import com.veltania.gasnow.entities.DayValue
import com.veltania.gasnow.entities.FuelPrice
import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.entities.GasStationNote
import com.veltania.gasnow.entities.Item
import com.veltania.gasnow.entities.NoteType
import com.veltania.gasnow.entities.OpeningHours
import com.veltania.gasnow.entities.OpeningHoursType
import com.veltania.gasnow.entities.Payment
import com.veltania.gasnow.entities.Service
import com.veltania.gasnow.entities.StationPushPin
import com.veltania.gasnow.entities.ValueLog
import com.veltania.gasnow.entities.ValueType
import com.veltania.gasnow.entities.VehicleType
import java.io.IOException
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.round
import kotlin.math.roundToInt
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONException
import org.json.JSONObject

// top level functions

fun Context?.dpToPx(dp: Int): Int = if (this == null) {
    // A null context gives 0 instead of a conversion.
    0
} else {
    // applyDimension returns a float that toInt truncates. For example, 10 dp at density 2.625
    // gives 26.25, which is returned as 26.
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), this.resources.displayMetrics).toInt()
}

fun Boolean.toByte() = if (this) 1.toByte() else 0.toByte()

/**
 * Walks down ContextWrapper base contexts until an Activity is found. A chain that ends in any
 * other kind of context gives null.
 */
fun Context?.getActivity(): Activity? = when(this) {
    is Activity -> this
    is ContextWrapper -> baseContext.getActivity()
    else -> null
}

/**
 * Uses the same unwrapping as getActivity and returns the found Activity's window.
 */
fun Context.getWindow(): Window? = when(this) {
    is Activity -> this.window
    is ContextWrapper -> this.baseContext.getWindow()
    else -> null
}

/**
 * Int.MIN_VALUE marks a value not read yet. Once set, the value is kept for the rest of the
 * process, whatever context later calls pass.
 */
private var statusBarHeightCache = Int.MIN_VALUE

fun Context.getStatusBarHeight(): Int {
    if (statusBarHeightCache == Int.MIN_VALUE) {
        val resourceId = this.resources
                .getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the platform defines no such dimension, and then the height
        // is cached as 0.
        statusBarHeightCache = if (resourceId > 0)
            this.resources.getDimensionPixelSize(resourceId)
        else
            0

        Log.v("Utilities", "statusBarHeight: $statusBarHeightCache")
    }
    return statusBarHeightCache
}

/**
 * Cached with the same Int.MIN_VALUE scheme as the status bar height.
 */
private var navigationBarHeightCache = Int.MIN_VALUE

fun Context.getNavigationBarHeight(): Int {
    if (navigationBarHeightCache == Int.MIN_VALUE) {
        val resourceId = this.resources
                .getIdentifier("navigation_bar_height", "dimen", "android")
        navigationBarHeightCache = if (resourceId > 0)
            this.resources.getDimensionPixelSize(resourceId)
        else
            0

        Log.v("Utilities", "navigationBarHeight: $navigationBarHeightCache")
    }
    return navigationBarHeightCache
}


/**
 * Each orientation has its own cache. Values of 0 or less count as not computed, so a non-positive
 * result is recomputed on the next call.
 */
private var portraitViewHeightCache = -1
private var landscapeViewHeightCache = -1
fun Context?.getViewHeight(): Int {
    if (this == null) {
        return 0
    }

    return if (this.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
        if (portraitViewHeightCache <= 0) {
            val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val realSize = Point()
            // getRealSize reports the full display including system bars, which is why the bars
            // are subtracted below. A null display leaves the point at 0.
            display?.getRealSize(realSize)
            var viewHeight = realSize.y

            // calculate notch safe areas
            val frame = Rect()
            this.getWindow()?.decorView?.getWindowVisibleDisplayFrame(frame)
            val id: Int = this.resources.getIdentifier("config_showNavigationBar", "bool", "android")
            val hasNavigationBar = (id > 0) && this.resources.getBoolean(id)

            viewHeight -= this.getStatusBarHeight()
            // The navigation bar is subtracted when the platform config says it shows, or when the
            // visible frame does not reach the bottom of the display. For example, a real height
            // of 2400, a status bar of 72 and a navigation bar of 126 give 2202.
            if (hasNavigationBar || (frame.bottom != realSize.y)) {
                viewHeight -= this.getNavigationBarHeight()
            }

            portraitViewHeightCache = viewHeight
        }
        portraitViewHeightCache
    } else {
        // In landscape the height from getSize is cached as is, with no bar subtracted.
        if (landscapeViewHeightCache <= 0) {
            val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val size = Point()
            wm.defaultDisplay?.getSize(size)

            landscapeViewHeightCache = size.y
        }
        landscapeViewHeightCache
    }
}

/**
 * Compares element by element with ==. Any null argument, even two nulls, gives false, and lists
 * of different sizes differ.
 */
fun equals(list1:List<Any?>?, list2: List<Any?>?): Boolean {
    if (list1 == null || list2 == null) {
        return false
    }

    if (list1.size != list2.size) {
        return false
    }

    for (z in list1.zip(list2)) {
        if (z.first != z.second) {
            return false
        }
    }

    return true
}

/**
 * Pairs elements in each set's iteration order, so the result depends on that order as well as on
 * the members. Null arguments give false.
 */
fun equals(set1: Set<Any?>?, set2: Set<Any?>?): Boolean {
    if (set1 == null || set2 == null) {
        return false
    }

    if (set1.size != set2.size) {
        return false
    }

    for (z in set1.zip(set2)) {
        if (z.first != z.second) {
            return false
        }
    }

    return true
}

/**
 * Pairs entries in each map's iteration order, and every pair must match in both key and value.
 * Null arguments give false.
 */
fun equals(map1: Map<String, Any?>?, map2: Map<String, Any?>?): Boolean {
    if (map1 == null || map2 == null) {
        return false
    }

    if (map1.size != map2.size) {
        return false
    }

    for (z in map1.entries.zip(map2.entries)) {
        if (z.first.key != z.second.key || z.first.value != z.second.value) {
            return false
        }
    }

    return true
}

fun Location.toLatLng() = LatLng(this.latitude, this.longitude)
/**
 * Builds a Location with an empty provider name and only latitude and longitude set.
 */
fun LatLng.toLocation() = Location("").also {
    it.latitude = this.latitude
    it.longitude = this.longitude
}


// extension functions

inline fun <reified T : ViewGroup.LayoutParams> View.layoutParams(
        block: T.() -> Unit) {
    // Runs block only when the current layout params are an instance of T. Params of any other
    // type are skipped without error.
    if (layoutParams is T) block(layoutParams as T)
}

fun View.dpToPx(dp: Int): Int = this.context.dpToPx(dp)

fun View.margin(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    // Views whose params are not MarginLayoutParams are left unchanged. Only non-null sides are
    // set, and each is converted from dp to px.
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    left?.let { params.leftMargin = dpToPx(it) }
    top?.let { params.topMargin = dpToPx(it) }
    right?.let { params.rightMargin = dpToPx(it) }
    bottom?.let { params.bottomMargin = dpToPx(it) }
}

fun EditText.endEditing() {
    this.clearFocus()
    // Focus is cleared first, then the input method manager is asked to hide the keyboard for this
    // view's window token.
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

fun View.onLayout(f: () -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener (
        object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Waits for a layout pass that gives a non-zero size, then removes itself before
                // calling f, so f runs once.
                if (measuredWidth > 0 && measuredHeight > 0) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)

                    f()
                }
            }
        }
    )
}

fun View.onScroll(callback: (Int, Int) -> Unit) {
    // The listener keeps the last reported position here. It starts at 0,0, so an event at 0,0
    // before any scroll is not reported.
    var oldX = 0
    var oldY = 0
    viewTreeObserver?.addOnScrollChangedListener {
        // The scroll-changed listener fires for scrolling anywhere in the view tree, so only
        // changes in this view's own position reach callback.
        if (oldX != this.scrollX || oldY != this.scrollY) {
            callback(this.scrollX, this.scrollY)
            oldX = this.scrollX
            oldY = this.scrollY
        }
    }
}

// Property form of getActivity(), under another JVM name so the two don't clash.
val Context.activity: Activity?
    @JvmName("activityOf") get() = getActivity()

object Utilities {

    // These arrays fix an explicit order of enum values that does not depend on each enum's
    // declaration order.
    val vehicleTypes = arrayOf(
        VehicleType.CAR,
        VehicleType.SALOON,
        VehicleType.SPORTS_CAR,
        VehicleType.CONVERTIBLE,
        VehicleType.SUV,
        VehicleType.JEEP,
        VehicleType.CAMPING_CAR,
        VehicleType.VAN,
        VehicleType.TRUCK,
        VehicleType.BUS,
        VehicleType.SCOOTER,
        VehicleType.MOTO,
    )

    val fuelTypes = arrayOf(
        FuelType.B7,
        FuelType.B7_PLUS,
        FuelType.B10,
        FuelType.E10,
        FuelType.E5,
        FuelType.U98,
        FuelType.E85,
        FuelType.LPG,
        FuelType.CNG,
        FuelType.LNG,
        FuelType.H2,
        FuelType.ELECTRIC,
        FuelType.AD_BLUE
    )

    val openingHoursTypes = arrayOf(
        OpeningHoursType.CASH_REGISTER,
        OpeningHoursType.PAYMENT_TERMINAL,
        OpeningHoursType.LPG,
        OpeningHoursType.E85
    )

    val services = arrayOf(
        Service.ELECTRIC_CHARGING,
        Service.CASH_REGISTER,
        Service.PAYMENT_TERMINAL,
        Service.AIR,
        Service.FREE_AIR,
        Service.RESTROOM,
        Service.SHOWER,
        Service.BABY_CHANGE,
        Service.LAUNDRY,
        Service.TRUCK_TRACK,
        Service.TRUCK_PARK,
        Service.AD_BLUE_PUMP,
        Service.AD_BLUE_CAN,
        Service.CAR_WASH,
        Service.MULTI_PROGRAM_CAR_WASH,
        Service.HIGH_PRESSURE_CAR_WASH,
        Service.CAR_SERVICE,
        Service.RESTAURANT,
        Service.BAR,
        Service.FOOD_SHOP,
        Service.DOMESTIC_FUEL,
        Service.DOMESTIC_GAS,
        Service.CAMPERVAN_PARK,
        Service.CAR_RENTAL
    )

    val payments = arrayOf(
        Payment.CASH,
        Payment.CREDIT_CARD,
        Payment.CHECK,
        Payment.DKV,
        Payment.SHELL,
        Payment.EASY_FUEL,
        Payment.TICKET_FLEET_PRO,
        Payment.TOTAL_FLEET,
        Payment.AUCHAN,
        Payment.CARREFOUR,
        Payment.INTERMARCHE,
        Payment.LECLERC
    )

    val noDatabaseCountries = arrayOf("BE", "LU", "CH", "AD", "MC")

    // Sizes the buffer with available() and fills it with a single read call. The bytes are then
    // decoded with the platform default charset.
    fun getStringFromAsset(context: Context, name: String): String {
        val `is` = context.assets.open(name)
        val size = `is`.available()

        val buffer = ByteArray(size)
        `is`.read(buffer)
        `is`.close()

        return String(buffer)
    }

    // Parsed once, on first access, from the country_code.json asset through the core helper's
    // context, and keyed by country code. Unknown JSON keys are ignored, and a later duplicate
    // code replaces an earlier one in toMap.
    val codeCountries: Map<String, Country> by lazy {
        Json {
            ignoreUnknownKeys = true
        }
            .decodeFromString<List<Country>>(
                getStringFromAsset(CoreHelper.getContext(), "country_code.json")
            )
            .map { it.code to it }
            .toMap()
    }

    fun runOnUiThread(runnable: Runnable, delay: Long) {
        // A new main-looper Handler is made on each call. A positive delay uses postDelayed, while
        // zero or a negative delay posts to the back of the main queue at once.
        Handler(Looper.getMainLooper()).run {
            if (delay > 0L) {
                postDelayed(runnable, delay)
            } else {
                post(runnable)
            }
        }
    }

    // Picks the largest unit with at least one whole step elapsed: years, then months, days, hours
    // and minutes, else seconds. Each condition reassigns n through also, so n ends up holding the
    // count of the chosen unit. A null date gives null.
    private fun relativeTimeText(resourceId: Int, date: Date?): SpannableString? {
        if (date == null) return null
        val now = Date().time
        val date = date.time
        var n = Helper.getElapsedYears(date, now)
        val suffix = if (n > 0) {
            R.string.short_year
        } else if (Helper.getElapsedMonths(date, now).also {
                n = it
            } > 0) {
            R.string.short_month
        } else if (Helper.getElapsedDays(date, now).also {
                n = it
            } > 0) {
            R.string.short_day
        } else if (Helper.getElapsedHours(date, now).also {
                n = it
            } > 0) {
            R.string.short_hour
        } else if (Helper.getElapsedMinutes(date, now).also {
                n = it
            } > 0) {
            R.string.short_minute
        } else {
            n = Helper.getElapsedSeconds(date, now)
            R.string.short_second
        }
        val sizeString = n.toString()
        val suffixString = CoreHelper.getString(suffix)
        val text = CoreHelper.getString(resourceId, n.toInt(), suffixString)
        // Shrinks the space and unit that follow the number. For example, if the formatted text
        // were '5 h ago' with n 5 and suffix 'h', '5 h' is found at 0, index becomes 1, and the
        // span covers ' h' from 1 to 3.
        return SpannableString(text).apply {
            val index =
                text.indexOf(sizeString + " " + suffixString) + sizeString.length
            setSpan(
                RelativeSizeSpan(0.8f),
                index,
                index + 1 + suffixString.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
    }

    // The short form and the normal form differ only in the format resource passed in.
    fun shortTimeText(date: Date?) = relativeTimeText(R.string.short_time_ago, date)

    // Uses the same unit choice and span as shortTimeText, but with the time_ago format.
    fun timeText(date: Date?) = relativeTimeText(R.string.time_ago, date)

    // Uses the same unit order as relativeTimeText but returns plain text with singular or plural
    // unit words, and a null date gives an empty string. In the seconds case the shown count is
    // raised to at least 1. The plural check reads the unclamped n, so 0 seconds shows '1' with
    // the plural word.
    fun longTimeText(resourceId: Int, date: Date?): String {
        if (date == null) return ""
        val now = Date().time
        val date = date.time
        var n = Helper.getElapsedYears(date, now)
        return if (n > 0) {
            CoreHelper.getString(
                resourceId,
                n,
                CoreHelper.getString(if (n > 1) R.string.years else R.string.year)
            )
        } else if (Helper.getElapsedMonths(date, now).also { n = it } > 0) {
            CoreHelper.getString(
                resourceId,
                n,
                CoreHelper.getString(if (n > 1) R.string.months else R.string.month)
            )
        } else if (Helper.getElapsedDays(date, now).also { n = it } > 0) {
            CoreHelper.getString(
                resourceId,
                n,
                CoreHelper.getString(if (n > 1) R.string.days else R.string.day)
            )
        } else if (Helper.getElapsedHours(date, now).also { n = it } > 0) {
            CoreHelper.getString(
                resourceId,
                n,
                CoreHelper.getString(if (n > 1) R.string.hours else R.string.hour)
            )
        } else if (Helper.getElapsedMinutes(date, now).also { n = it } > 0) {
            CoreHelper.getString(
                resourceId,
                n,
                CoreHelper.getString(if (n > 1) R.string.minutes else R.string.minute)
            )
        } else CoreHelper.getString(
            resourceId,
            max(1L, Helper.getElapsedSeconds(date, now).also { n = it }),
            CoreHelper.getString(if (n > 1) R.string.seconds else R.string.second)
        )
    }

    // Estimates the cost of driving to the station: price per litre, times distance in km, times
    // consumption per 100 km. A non-zero extraDistance replaces distance, and a positive result
    // then gets a '+'. For example, price 1.80, distance 12000 m and consumption 6.0 give 1.80 ×
    // 12 × 0.06 = 1.296, shown as '1.3 €'.
    fun priceText(pushPin: StationPushPin, consumption: Double): SpannableString {
        var text = "-.-"
        val price = pushPin.fuelPrice
        // Without a price above 0.0001, or without a positive distance, the text stays '-.-'.
        if (price != null && price.price > .0001 && pushPin.distance > 0) {
            val value = price.price *
                (if (pushPin.extraDistance != 0) pushPin.extraDistance else pushPin.distance) / 1000 *
                consumption / 100
            // Rounds to one decimal. A magnitude above 10 is then shown as a whole number, so
            // 12.44 becomes 12.4 and then '12', while a result that rounds to 0 reads '0.0'.
            val roundedValue = round(value * 10) / 10
            if (roundedValue != 0.0) {
                text = (if (pushPin.extraDistance != 0 && roundedValue > 0) "+" else "") +
                    if (abs(roundedValue) > 10) String.format(
                        "%d",
                        roundedValue.roundToInt()
                    ) else String.format("%.1f", roundedValue)
            } else {
                text = "0.0"
            }
        }

        // The span covers the space and the euro sign after the number.
        return SpannableString("$text €").apply {
            setSpan(
                RelativeSizeSpan(.6f),
                text.length,
                text.length + 2,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
    }

    // A price at or near zero keeps the format's shape with every '0' replaced by '-'. For
    // example, '%.3f' of 0.0 gives '-.---'.
    fun priceText(price: Double, format: String): SpannableString {
        var text = String.format(format, price)
        if (price <= .0001) text = text.replace('0', '-')

        return SpannableString("$text €").apply {
            val start = text.length
            setSpan(RelativeSizeSpan(.6f), start, start + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }
    }

    fun litersText(liters: UInt): SpannableString {
        val text = liters.toString()
        return SpannableString("$text L").apply {
            val start = text.length
            // The span shrinks the space and the 'L' after the number.
            setSpan(RelativeSizeSpan(.6f), start, start + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }
    }

    // The last 11 characters are ' L / 100 KM', so only the number stays full size. For example,
    // 6.5 gives '6.50 L / 100 KM'.
    fun consumptionText(consumption: Double): SpannableString {
        val text = String.format("%.2f L / 100 KM", consumption)
        return SpannableString(text).apply {
            setSpan(
                RelativeSizeSpan(.6f),
                text.length - 11,
                text.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
    }

    // In metric, 1000 m or more shows kilometres, with one decimal below 100 km and none from 100
    // up. Below that it shows whole metres, and 0 or less shows '-'. In imperial it divides by
    // 1609.344 m per mile and drops to feet under one mile; for example, 800 m is about 0.497 mi,
    // shown as '2625' ft.
    fun distanceText(distance: Int): SpannableString {
        val resourceId: Int
        val number =
            if (ApplicationSettings.isKilometerUnit) {
                if (distance >= 1000) {
                    val n = distance / 1000f
                    resourceId = R.string.short_kilometer
                    if (n >= 100) String.format("%.0f", n) else String.format("%.1f", n)
                } else {
                    resourceId = R.string.short_meter
                    if (distance > 0) String.format("%d", distance) else "-"
                }
            } else {
                val n = distance / 1609.344f
                if (n >= 1) {
                    resourceId = R.string.short_mile
                    if (n >= 100) String.format("%.0f", n) else String.format("%.1f", n)
                } else {
                    resourceId = R.string.short_feet
                    if (n > 0) String.format("%.0f", n * 5280f) else "-"
                }
            }
        val text = CoreHelper.getString(resourceId)
        return SpannableString("$number $text").apply {
            // The span covers the space and the unit label after the number.
            val start = number.length
            setSpan(
                RelativeSizeSpan(.6f),
                start,
                start + 1 + text.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
    }

    // Builds signed detour text and gives null when extraDistance is 0. It uses the same unit
    // rules as distanceText, with the sign taken from extraDistance. A metric detour of 10 m or
    // less shows an unsigned '0', and, for example, -1500 gives '-1.5' with the kilometre label.
    fun extraText(pushPin: StationPushPin): SpannableString? {
        val distance = abs(pushPin.extraDistance)
        return if (distance > 0) {
            val sign = if (pushPin.extraDistance > 0) "+" else "-"
            var number: String
            val resourceId: Int
            if (ApplicationSettings.isKilometerUnit) {
                if (distance >= 1000) {
                    val n = distance / 1000.0
                    number = sign + if (n >= 100) String.format("%.0f", n) else String.format(
                        "%.1f",
                        n
                    )
                    resourceId = R.string.short_kilometer
                } else {
                    number = if (distance > 10) sign + String.format("%d", distance) else "0"
                    resourceId = R.string.short_meter
                }
            } else {
                val n = distance / 1609.344f
                if (n >= 1) {
                    number = sign + if (n >= 100) String.format("%.0f", n) else String.format(
                        "%.1f",
                        n
                    )
                    resourceId = R.string.short_mile
                } else {
                    number = if (n > 0) sign + String.format("%.0f", n * 5280) else "0"
                    resourceId = R.string.short_feet
                }
            }
            val text = CoreHelper.getString(resourceId)
            SpannableString("$number $text").apply {
                val start = number.length
                setSpan(
                    RelativeSizeSpan(.6f),
                    start,
                    start + 1 + text.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
        } else null
    }

    // Builds 'H h MM' for an hour or more, or 'M Mn' under an hour, with the unit parts shrunk.
    // For example, 3900 s gives '1 h 05', 7200 s gives '2 h', 300 s gives '5 Mn', and under 60 s
    // gives '-'.
    fun durationText(duration: Int): SpannableStringBuilder {
        val value = SpannableStringBuilder()

        var start = 0
        var end = 0

        if (duration >= 3600) {
            String.format("%d h", duration / 3600).let {
                value.append(it)

                // start points at the space before 'h', where the hour span begins.
                start = value.length - 2
            }
        }

        (duration % 3600 / 60).let {
            if (it > 0) {
                if (value.isNotEmpty()) {
                    // end is one past the current length, so the hour span also covers the space
                    // before the minutes.
                    end = value.length + 1
                    value.append(String.format(" %02d", it))
                } else {
                    end = value.length
                    value.append(String.format("%d Mn", it))
                    value.setSpan(
                        RelativeSizeSpan(.6f),
                        value.length - 3,
                        value.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
            } else {
                end = value.length
            }
        }

        // Applied only when hours were written, since start stays 0 otherwise.
        if (start > 0 && end > 0) {
            value.setSpan(
                RelativeSizeSpan(.6f),
                start,
                end,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        }

        if (value.isEmpty()) value.append("-")

        return value
    }

    // With no map, or with no log for the type, confirming is allowed.
    fun canConfirm(type: String, logs: Map<String, ValueLog>?) =
        logs?.get(type)?.let { canConfirmLog(it) } ?: true

    // Values entered or confirmed by the current user ("°") can only be confirmed again after an hour
    private fun canConfirmLog(item: ValueLog) =
        if (item.confirmAccountCode == "°") {
            item.confirmDate != null && Helper.getElapsedHours(item.confirmDate, Date()) > 1
        } else if (item.accountCode == "°") {
            item.accountDate != null && Helper.getElapsedHours(item.accountDate, Date()) > 1
        } else {
            true
        }

    // ORs each payment's flag into a Long bit mask, so an empty set gives 0.
    fun getPaymentFlags(payments: Set<Payment>): Long {
        var value = 0L
        for (payment in payments) {
            value = value or payment.flag.toLong()
        }
        return value
    }

    // Keeps each payment whose flag bits are all present in the mask. For example, a mask of 0b101
    // keeps payments flagged 1 and 4 and drops one flagged 2.
    fun getPayments(paymentFlags: UInt): Set<Payment> {
        val flags = paymentFlags.toLong()
        return Payment.values().toSet().filter {
            (it.flag.toLong() and flags) == it.flag.toLong()
        }.toSet()
    }

    // Uses the same OR-based bit-mask scheme as getPaymentFlags.
    fun getServiceFlags(services: Set<Service>): Long {
        var value = 0L
        for (service in services) {
            value = value or service.flag.toLong()
        }
        return value
    }

    // Uses the same all-bits-present test as getPayments.
    fun getServices(serviceFlags: UInt): Set<Service> {
        val flags = serviceFlags.toLong()
        return Service.values().toSet().filter {
            (it.flag.toLong() and flags) == it.flag.toLong()
        }.toSet()
    }

    // Builds a Json instance that ignores unknown keys on each call. A null string gives null, and
    // malformed JSON makes decodeFromString throw.
    inline fun <reified T> getObject(jsonString: String?) =
        jsonString?.let {
            Json {
                ignoreUnknownKeys = true
            }
                .decodeFromString<T>(it)
        }

    // This is the list form of getObject, with the same leniency and null handling.
    inline fun <reified T> getList(jsonString: String?) =
        jsonString?.let {
            Json {
                ignoreUnknownKeys = true
            }
                .decodeFromString<List<T>>(it)
        }

    fun getValueLog(valueType: ValueType, logs: Map<String, ValueLog>?)=
        logs?.get(valueType.key)

    // The price is attributed, as the 'by' word plus the account label, only when accountPrice is
    // positive; otherwise the result is an empty string.
    fun getAlias(fuelPrice: FuelPrice) = if (fuelPrice.accountPrice > 0) {
        String.format(
            "%s %s",
            CoreHelper.getString(R.string.by),
            accountLabel(fuelPrice.accountCode)
        )
    } else ""

    // When both dates exist, the entry phrase and the confirmation phrase are joined. With only a
    // confirmation date, it gives the confirmation phrase with the time_ago wording; with only an
    // entry date, the entry phrase; with neither, null. A confirmCount above 1 switches the
    // confirmation wording to last_confirmation_time_ago.
    fun getLogText(accountAlias: String?, accountDate: Date?, confirmAccountAlias: String?, confirmDate: Date?, confirmCount: UInt) =
        confirmDate?.let {
            if (accountDate != null) {
                String.format(
                    "%s %s %s",
                    longTimeText(R.string.time_ago, accountDate),
                    CoreHelper.getString(R.string.by),
                    accountLabel(accountAlias)
                ) +
                    String.format(
                        "%s %s %s",
                        longTimeText(
                            if (confirmCount > 1u) R.string.last_confirmation_time_ago else R.string.confirmed_time_ago,
                            confirmDate
                        ),
                        CoreHelper.getString(R.string.by),
                        accountLabel(confirmAccountAlias)
                    )

            } else {
                String.format(
                    "%s %s %s",
                    longTimeText(R.string.time_ago, confirmDate),
                    CoreHelper.getString(R.string.by),
                    accountLabel(confirmAccountAlias)
                )
            }
        } ?: accountDate?.let {
            String.format(
                "%s %s %s",
                longTimeText(R.string.time_ago, accountDate),
                CoreHelper.getString(R.string.by),
                accountLabel(accountAlias)
            )
        }

    // A null or empty alias reads as anonymous, and '°' reads as the me string. Any other alias is
    // wrapped in single quotes.
    private fun accountLabel(accountAlias: String?) =
        if (accountAlias.isNullOrEmpty()) {
            CoreHelper.getString(R.string.anonymous)
        } else {
            if (accountAlias == "°") {
                CoreHelper.getString(R.string.me)
            } else {
                "'$accountAlias'"
            }
        }

    // Moves the parser onto the opening token so getOpeningsHours can read name and value pairs up
    // to the matching END_OBJECT. Null or empty input gives null.
    fun fromJsonString(s: String?): HashMap<String, OpeningHours>? {
        if (!s.isNullOrEmpty()) {
            val parser: JsonParser = JsonFactory().createParser(s)
            parser.nextToken()
            return getOpeningsHours(parser)
        }
        return null
    }

    // Writes each entry's value, with a null value written as an empty string. A null or empty map
    // gives null rather than '{}'.
    fun toJsonString(openingHours: Map<String, OpeningHours>?): String? {
        if (!openingHours.isNullOrEmpty()) {
            val jsonObject = JSONObject()
            for ((key, value) in openingHours) {
                jsonObject.put(key, value.value ?: "")
            }
            return jsonObject.toString()
        }
        return null
    }

    @Throws(JSONException::class)
    fun putOpeningHours(
        jsonObject: JSONObject,
        name: String,
        openingHours: Map<String, OpeningHours>?
    ) {
        // A null map adds nothing, while an empty map adds an empty object under name.
        if (openingHours != null) {
            val openingHoursJsonObject = JSONObject()
            for ((key, value) in openingHours) {
                openingHoursJsonObject.put(key, value.value ?: "")
            }
            jsonObject.put(name, openingHoursJsonObject)
        }
    }

    // A note supplies its own log fields. Without a note, the REPORT entry in logs is used, and
    // its confirm count is kept.
    fun getLogText(note: GasStationNote?, logs: Map<String, ValueLog>?): String? {
        return if (note != null) {
            getLogText(
                accountAlias = note.accountCode,
                accountDate = note.date,
                confirmAccountAlias = note.confirmAccountCode,
                confirmDate = note.confirmDate,
                confirmCount = note.confirmCount
            )
        } else {
            getLogText(key = ValueType.REPORT.key, logs = logs, useCount = true)
        }
    }

    // When useCount is false, 0 is passed, which always selects the confirmed_time_ago wording.
    fun getLogText(key: String, logs: Map<String, ValueLog>?, useCount: Boolean): String? {
        return logs?.get(key)?.let { item ->
            getLogText(
                accountAlias = item.accountCode,
                accountDate = item.accountDate,
                confirmAccountAlias = item.confirmAccountCode,
                confirmDate = item.confirmDate,
                confirmCount = if (useCount) item.confirmCount else 0u
            )
        }
    }

    // first: the station matches the vehicle filters, second: the match is only assumed because data is missing
    fun isFiltered(pushPin: StationPushPin): Pair<Boolean, Boolean> {
        val vehicle = ApplicationSettings.vehicle
        // A station with a fuelPrice matches outright. Otherwise it can still match, but only as
        // unknown.
        var filtered = pushPin.fuelPrice != null
        var unknown = false
        if (!filtered) {
            if (pushPin.fuelPrices.isNotEmpty()) {
                // When the station lists prices, B10, CNG and LNG vehicles match only if none of
                // those prices has an accountDate. B7_PLUS additionally needs the station's brand
                // in dieselPlusBrands, and every other fuel type fails.
                when (vehicle.fuelType) {
                    FuelType.B10, FuelType.CNG, FuelType.LNG -> {
                        filtered = pushPin.fuelPrices.any { it.accountDate != null }.not()
                    }
                    FuelType.B7_PLUS -> {
                        filtered = pushPin.fuelPrices.any { it.accountDate != null }
                            .not() && ApplicationSettings.dieselPlusBrands
                            .contains(pushPin.brand)
                    }
                    else -> {}
                }
            } else {
                // A station with no prices at all is assumed to match, as unknown.
                filtered = true
            }
            unknown = filtered
        }
        if (!filtered) {
            return Pair(first = false, second = false)
        }
        // A non-empty brand list rejects other brands outright, with no unknown fallback.
        if (vehicle.brandIds.isNotEmpty() && !vehicle.brandIds.contains(pushPin.brandId)) {
            return Pair(first = false, second = false)
        }
        // Payments match when none are required or when every required bit is present; for
        // example, a requirement of 0b0110 matches a station with 0b0111. If bits are missing, the
        // station still passes as unknown when it has no PAYMENT log, including when valueLogs is
        // null.
        var paymentMatch =
            vehicle.payments == 0u || (vehicle.payments and pushPin.payment) == vehicle.payments
        if (!paymentMatch) {
            paymentMatch = pushPin.valueLogs?.containsKey(ValueType.PAYMENT.key)?.not()
                ?: true
            unknown = unknown || paymentMatch
        }
        if (!paymentMatch) {
            return Pair(first = false, second = false)
        }
        // Services follow the same rule as payments, and the service result becomes the first
        // value of the pair.
        var serviceMatch =
            vehicle.services == 0u || (vehicle.services and pushPin.service) == vehicle.services
        if (!serviceMatch) {
            serviceMatch = pushPin.valueLogs?.containsKey(ValueType.SERVICE.key)?.not()
                ?: true
            unknown = unknown || serviceMatch
        }
        return Pair(first = serviceMatch, second = unknown)
    }

    // Writes each defined hour range of a day group on its own line. Equal ends, or a range from 0
    // to 2359 or 2400, read as '24 / 24'. A range with -1 at either end is skipped, and an empty
    // dayIndexes gives an empty string.
    fun hourRangeText(
        dayValue: DayValue,
        simpleDateFormat: SimpleDateFormat,
        localeDateFormat: SimpleDateFormat
    ): String {
        var value = ""
        val today = Calendar.getInstance()
        val year = today.get(Calendar.YEAR)
        val month = today.get(Calendar.MONTH)
        val day = today.get(Calendar.DAY_OF_MONTH)

        if (dayValue.dayIndexes.isNotEmpty()) {
            for (hourValue in dayValue.hourValues) {
                if (hourValue.from != -1 && hourValue.to != -1) {
                    if (value.isNotEmpty()) value += "\n"
                    if (hourValue.from == hourValue.to || (hourValue.from == 0 && (hourValue.to == 2359 || hourValue.to == 2400))) {
                        value += "24 / 24"
                    } else {
                        val from = Calendar.getInstance()
                        // The HH:mm text is parsed with simpleDateFormat and then moved onto
                        // today's date, so localeDateFormat formats a time on the current day. A
                        // null parse result leaves the current time in the calendar.
                        simpleDateFormat.parse(String.format("%02d:%02d", hourValue.fromHour, hourValue.fromMinute))
                            ?.let {
                                from.time = it
                            }
                        from.set(Calendar.YEAR, year)
                        from.set(Calendar.MONTH, month)
                        from.set(Calendar.DAY_OF_MONTH, day)
                        val to = Calendar.getInstance()
                        simpleDateFormat.parse(String.format("%02d:%02d", hourValue.toHour, hourValue.toMinute))
                            ?.let {
                                to.time = it
                            }
                        to.set(Calendar.YEAR, year)
                        to.set(Calendar.MONTH, month)
                        to.set(Calendar.DAY_OF_MONTH, day)

                        value += localeDateFormat.format(from.time) + " - " + localeDateFormat.format(to.time)
                    }
                }
            }
        }

        return value
    }

    // Lists runs of consecutive days as ranges of short weekday names joined by commas. This
    // happens only when dayIndexes is non-empty and at least one hour range has both ends defined;
    // otherwise the result is empty.
    fun dayRangeText(dayValue: DayValue): String {
        var value = ""

        if (dayValue.dayIndexes.isNotEmpty() && dayValue.hourValues.any { it.from != -1 && it.to != -1 }) {
            val names = DateFormatSymbols.getInstance().shortWeekdays
            var rangeStart = -1
            var rangeEnd = -1
            // Day indexes 1 to 6, then 0 (Sunday), then one more pass to close the last range
            for (j in 0..7) {
                val day = if (j < 6) j + 1 else 0
                if (j < 7 && dayValue.dayIndexes.contains(day)) {
                    if (rangeStart == -1) {
                        rangeStart = day
                    } else {
                        rangeEnd = day
                    }
                } else {
                    if (rangeStart != -1) {
                        if (value.isNotEmpty()) value += ", "
                        // shortWeekdays is indexed from 1 for Sunday, so names[day + 1] maps day 0
                        // to Sunday and day 1 to Monday. For example, days {1, 2, 3, 4, 5} give
                        // one range from Monday's short name to Friday's, in upper case.
                        value += names[rangeStart + 1].uppercase()
                        if (rangeEnd != -1) {
                            value += " - ${names[rangeEnd + 1].uppercase()}"
                        }
                    }
                    rangeStart = -1
                    rangeEnd = -1
                }
            }
        }

        return value
    }

    // Returns the normalized day values of the first item stored for this type. A type other than
    // CASH_REGISTER whose entry is empty falls back to the first cash-register item. A missing
    // entry, item list or first item gives an empty list.
    fun getDayValues(
        openingHours: Map<String, OpeningHours>,
        openingHoursType: OpeningHoursType
    ): List<DayValue> {
        openingHours[openingHoursType.key]?.let {
            val openingHoursItem =
                if (openingHoursType != OpeningHoursType.CASH_REGISTER && it.isEmpty) {
                    openingHours[OpeningHoursType.CASH_REGISTER.key]?.let {
                        it.items
                    }?.let { openingHoursItems ->
                        openingHoursItems.firstOrNull()
                    } ?: return emptyList()
                } else {
                    it.items?.let { openingHoursItems ->
                        openingHoursItems.firstOrNull()?.let { openingHoursItem -> openingHoursItem } ?: return emptyList()
                    } ?: return emptyList()
                }
            return openingHoursItem.normalizedDayValues()
        } ?: return emptyList()
    }

    // Expects the parser to sit on START_OBJECT and reads name and value pairs until END_OBJECT.
    // Each value is read with Helper.getString and wrapped in OpeningHours, and a repeated name
    // keeps its last value.
    @Throws(IOException::class)
    fun getOpeningsHours(parser: JsonParser): HashMap<String, OpeningHours> {
        val openingsHours = HashMap<String, OpeningHours>()
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val name = parser.currentName
            parser.nextToken()
            val value = Helper.getString(parser)
            openingsHours[name] = OpeningHours(value)
        }
        return openingsHours
    }

    // Finds the newest entry by accountDate and the newest confirmation by confirmDate across the
    // logs of the listed types. The two may come from different logs, and a count of 0 is passed.
    // Null or empty hours give null.
    fun getLogText(openingHours: Map<String, OpeningHours>?, openingHoursLogs: Map<String, ValueLog>?): String? {
        if (openingHours.isNullOrEmpty()) return null

        var log: ValueLog? = null
        var otherLog: ValueLog? = null

        openingHours.forEach {
            openingHoursLogs?.get(it.key)?.let { item ->
                item.accountDate?.let { accountDate ->
                    if (log != null) {
                        // log is a var captured in a lambda, so Kotlin cannot smart-cast it, hence
                        // the !!. log is only ever set to items that have an accountDate.
                        if (log!!.accountDate!! < accountDate) {
                            log = item
                        }
                    } else {
                        log = item
                    }
                }
                item.confirmDate?.let { confirmDate ->
                    if (otherLog == null || otherLog!!.confirmDate!! < confirmDate) {
                        otherLog = item
                    }
                }
            }
        }

        return getLogText(
            accountAlias = log?.accountCode,
            accountDate = log?.accountDate,
            confirmAccountAlias = otherLog?.confirmAccountCode,
            confirmDate = otherLog?.confirmDate,
            confirmCount = 0u
        )
    }

    fun runOnUiThread(runnable: Runnable) {
        // Posts with no delay.
        runOnUiThread(runnable, 0L)
    }

    // A note is judged from its own fields with the same more-than-one-hour rule as canConfirmLog,
    // using the note's date. Without a note, the REPORT log decides.
    fun canConfirm(note: GasStationNote?, logs: Map<String, ValueLog>?) =
        note?.let {
            if (it.confirmAccountCode == "°") {
                it.confirmDate != null && Helper.getElapsedHours(it.confirmDate, Date()) > 1
            } else if (it.accountCode == "°") {
                it.date != null && Helper.getElapsedHours(it.date, Date()) > 1
            } else {
                true
            }
        } ?: canConfirm(ValueType.REPORT.key, logs)

    // The note's count is used first, then the REPORT log's count, and otherwise 0.
    fun getLogCount(note: GasStationNote?, logs: Map<String, ValueLog>?): UInt =
        note?.let { it.confirmCount } ?: logs?.get(ValueType.REPORT.key)?.let { it.confirmCount } ?: 0u

    // A note is confirmed in place. With no note, the REPORT entry in the station's value logs is
    // confirmed instead.
    fun confirm(note: GasStationNote?, pushPin: StationPushPin) {
        note?.let {
            it.confirmAccountCode = "°"
            it.confirmDate = Date()
            it.confirmCount += 1u
        } ?: run {
            confirm(ValueType.REPORT, pushPin)
        }
    }

    // Marks the note as newly entered by the current user and resets its confirmation state. It
    // also removes the REPORT entry from logs.
    fun set(note: GasStationNote, logs: MutableMap<String, ValueLog>) {
        note.date = Date()
        note.accountCode = "°"
        note.confirmAccountCode = null
        note.confirmDate = null
        note.confirmCount = 0u

        logs.remove(ValueType.REPORT.key)
    }

    // True if any of the prices may be confirmed. A null or empty list gives false.
    fun canConfirm(fuelPrices: List<FuelPrice>?) =
        if (!fuelPrices.isNullOrEmpty()) {
            fuelPrices.any { canConfirm(it) }
        } else {
            false
        }

    // A price entered by another account can always be confirmed. The current user's own entry can
    // be confirmed only after more than one elapsed hour.
    fun canConfirm(fuelPrice: FuelPrice) =
        fuelPrice.accountCode != "°" || (fuelPrice.accountDate != null && Helper.getElapsedHours(fuelPrice.accountDate, Date()) > 1)

    // Confirming a price records it as the current user's entry by copying price into accountPrice
    // and stamping the account fields. No confirmation count is kept here.
    fun confirm(fuelPrice: FuelPrice) {
        fuelPrice.accountPrice = fuelPrice.price
        fuelPrice.accountCode = "°"
        fuelPrice.accountDate = Date()
    }

    fun confirm(fuelPrices: List<FuelPrice>) {
        fuelPrices.forEach {
            confirm(it)
        }
    }

    // The JvmName annotations keep these overloads apart on the JVM, since Set<Payment> and
    // Set<Service> erase to the same signature. An empty set cannot be confirmed; otherwise the
    // PAYMENT log decides.
    @JvmName("canConfirmPayments")
    fun canConfirm(payments: Set<Payment>, logs: Map<String, ValueLog>?) =
        if (payments.isNotEmpty()) {
            canConfirm(ValueType.PAYMENT.key, logs)
        } else {
            false
        }

    // Passes useCount false, so payment text never uses the last-confirmation wording; an empty
    // set gives null.
    @JvmName("getPaymentsLogText")
    fun getLogText(payments: Set<Payment>, logs: Map<String, ValueLog>?) =
        if (payments.isNotEmpty()) {
            getLogText(ValueType.PAYMENT.key, logs, false)
        } else null

    @JvmName("confirmPayments")
    fun confirm(payments: Set<Payment>, pushPin: StationPushPin) {
        // Confirms only when the set is non-empty, against the station's PAYMENT entry.
        if (payments.isNotEmpty()) {
            confirm(ValueType.PAYMENT, pushPin)
        }
    }

    // Follows the same pattern as the payment overloads, keyed by SERVICE.
    @JvmName("canConfirmServices")
    fun canConfirm(services: Set<Service>, logs: Map<String, ValueLog>?) =
        if (services.isNotEmpty()) {
            canConfirm(ValueType.SERVICE.key, logs)
        } else {
            false
        }

    @JvmName("getServicesLogText")
    fun getLogText(services: Set<Service>, logs: Map<String, ValueLog>?) =
        if (services.isNotEmpty()) {
            getLogText(ValueType.SERVICE.key, logs, false)
        } else null

    @JvmName("confirmServices")
    fun confirm(services: Set<Service>, pushPin: StationPushPin) {
        if (services.isNotEmpty()) {
            confirm(ValueType.SERVICE, pushPin)
        }
    }

    // True when any listed opening-hours type may be confirmed under its own log. Null or empty
    // hours give false.
    fun canConfirm(openingHours: Map<String, OpeningHours>?, openingHoursLogs: Map<String, ValueLog>?) =
        if (!openingHours.isNullOrEmpty()) {
            openingHours.any { canConfirm(it.key, openingHoursLogs) }
        } else {
            false
        }

    fun getValueLog(openingHoursType: OpeningHoursType, logs: Map<String, ValueLog>?)=
        logs?.get(openingHoursType.key)

    // Creates the log entry if absent and marks it as newly entered by the current user, clearing
    // any confirmation.
    fun set(openingHoursType: OpeningHoursType, logs: MutableMap<String, ValueLog>) {
        logs.getOrPut(openingHoursType.key) { ValueLog() }.let {
            it.accountCode = "°"
            it.accountDate = Date()
            it.confirmAccountCode = null
            it.confirmDate = null
            it.confirmCount = 0u
        }
    }

    // Creates the entry if absent and records a confirmation by the current user, incrementing the
    // count.
    fun confirm(openingHoursType: OpeningHoursType, openingHoursLogs: MutableMap<String, ValueLog>) {
        openingHoursLogs.getOrPut(openingHoursType.key) { ValueLog() }.let {
            it.confirmAccountCode = "°"
            it.confirmDate = Date()
            it.confirmCount += 1u
        }
    }

    // A station without opening-hours logs gets a new map attached before the confirmation is
    // recorded.
    fun confirm(openingHoursType: OpeningHoursType, pushPin: StationPushPin) {
        pushPin.openingHoursLogs?.let {
            confirm(openingHoursType, it)
        } ?: run {
            val it = HashMap<String, ValueLog>()
            pushPin.openingHoursLogs = it
            confirm(openingHoursType, it)
        }
    }

    // Applies the same reset as the opening-hours overload, keyed by the value type.
    fun set(valueType: ValueType, logs: MutableMap<String, ValueLog>) {
        logs.getOrPut(valueType.key) { ValueLog() }.let {
            it.accountCode = "°"
            it.accountDate = Date()
            it.confirmAccountCode = null
            it.confirmDate = null
            it.confirmCount = 0u
        }
    }

    // Confirms in the station's value logs, attaching a new map first when there is none.
    fun confirm(valueType: ValueType, pushPin: StationPushPin) {
        pushPin.valueLogs?.let {
            it.getOrPut(valueType.key) { ValueLog() }.let {
                it.confirmAccountCode = "°"
                it.confirmDate = Date()
                it.confirmCount += 1u
            }
        } ?: run {
            HashMap<String, ValueLog>().let {
                pushPin.valueLogs = it
                it.getOrPut(valueType.key) { ValueLog() }.let {
                    it.confirmAccountCode = "°"
                    it.confirmDate = Date()
                    it.confirmCount += 1u
                }
            }
        }
    }

    // Confirms each listed type, mapping its key back through OpeningHoursType.valueOfKey.
    fun confirm(openingHours: Map<String, OpeningHours>?, pushPin: StationPushPin) {
        if (!openingHours.isNullOrEmpty()) {
            openingHours.forEach {
                confirm(OpeningHoursType.valueOfKey(it.key), pushPin)
            }
        }
    }

    // Builds a notice item from the station's note, with tag set to true for every handled type
    // except BACK_TO_NORMAL. It returns null when there is no note, for unhandled note types, and
    // for fuel unavailability while a fuel the vehicle uses is still offered.
    fun getNoteItem(pushPin: StationPushPin): Item<Boolean>? {
        pushPin.note?.let {
            Item<Boolean>().also { item ->
                when (it.type) {
                    NoteType.CLOSED_STATION -> {
                        item.title = CoreHelper.getString(
                            if (it.isPermanentlyClosed) R.string.station_permanently_closed else R.string.station_temporarily_closed
                        )
                        item.tag = true
                    }
                    NoteType.REQUISITIONED_STATION -> {
                        item.title = CoreHelper.getString(R.string.requisitioned)
                        item.tag = true
                    }
                    NoteType.UNDER_CONSTRUCTION -> {
                        item.title = CoreHelper.getString(it.type.toStringId())
                        item.tag = true
                    }
                    NoteType.UNAVAILABILITY_OF_FUELS -> {
                        // Collects the station's fuels that the vehicle uses and removes those
                        // reported unavailable. The note shows only if none remain; for example,
                        // with vehicle fuels E10 and E5 and a station offering E10 and B7, an
                        // unavailable E10 leaves nothing, so the note shows.
                        var unavailableFuelTypes = it.unavailableFuelTypes ?: ArrayList()
                        var fuels = ArrayList<FuelType>()
                        var vehicleFuelTypes = ApplicationSettings.vehicle.fuelTypes
                        for (fuelPrice in pushPin.fuelPrices) {
                            if (vehicleFuelTypes.contains(fuelPrice.fuelType)) {
                                fuels.add(fuelPrice.fuelType)
                            }
                        }

                        for (unavailableFuelType in unavailableFuelTypes) {
                            fuels = fuels.filter { it != unavailableFuelType } as ArrayList<FuelType>
                        }

                        if (fuels.isEmpty()) {
                            item.title = CoreHelper.getString(it.type.toStringId())
                            item.tag = true
                        } else {
                            return null
                        }
                    }
                    NoteType.BACK_TO_NORMAL -> {
                        item.title = CoreHelper.getString(it.type.toStringId())
                    }
                    else -> {
                        return null
                    }
                }

                return item
            }
        } ?: return null
    }

}
