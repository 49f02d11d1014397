package com.veltania.gasnow.utilities

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.location.Location
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.google.android.gms.maps.model.LatLng

// top level functions

fun Context?.dpToPx(dp: Int): Int = if (this == null) {
    // A null context yields 0 rather than throwing.
    0
} else {
    // The result is truncated: 10dp at density 2.625 is 26.25, which becomes 26.
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), this.resources.displayMetrics).toInt()
}

fun Boolean.toByte() = if (this) 1.toByte() else 0.toByte()

/**
 * Unwraps ContextWrapper layers until an Activity is found. Returns null if there is none.
 */
fun Context?.getActivity(): Activity? = when(this) {
    is Activity -> this
    is ContextWrapper -> baseContext.getActivity()
    else -> null
}

fun Context.getWindow(): Window? = when(this) {
    is Activity -> this.window
    is ContextWrapper -> this.baseContext.getWindow()
    else -> null
}

/**
 * Int.MIN_VALUE means not yet read, so a missing resource caches 0. The cache is shared across all
 * contexts.
 */
private var statusBarHeightCache = Int.MIN_VALUE

fun Context.getStatusBarHeight(): Int {
    if (statusBarHeightCache == Int.MIN_VALUE) {
        val resourceId = this.resources
                .getIdentifier("status_bar_height", "dimen", "android")
        statusBarHeightCache = if (resourceId > 0)
            this.resources.getDimensionPixelSize(resourceId)
        else
            0

        Log.v("Utilities", "statusBarHeight: $statusBarHeightCache")
    }
    return statusBarHeightCache
}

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
 * -1 means unset. Any non-positive result is computed again on the next call.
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
            display?.getRealSize(realSize)
            var viewHeight = realSize.y

            // calculate notch safe areas
            val frame = Rect()
            this.getWindow()?.decorView?.getWindowVisibleDisplayFrame(frame)
            val id: Int = this.resources.getIdentifier("config_showNavigationBar", "bool", "android")
            val hasNavigationBar = (id > 0) && this.resources.getBoolean(id)

            viewHeight -= this.getStatusBarHeight()
            // The navigation bar is subtracted if the system says it is shown, or if the visible
            // frame ends above the real screen bottom.
            if (hasNavigationBar || (frame.bottom != realSize.y)) {
                viewHeight -= this.getNavigationBarHeight()
            }

            portraitViewHeightCache = viewHeight
        }
        portraitViewHeightCache
    } else {
        if (landscapeViewHeightCache <= 0) {
            val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val size = Point()
            wm.defaultDisplay?.getSize(size)

            // Landscape uses getSize as is, with no status or navigation bar subtraction.
            landscapeViewHeightCache = size.y
        }
        landscapeViewHeightCache
    }
}

/**
 * Returns false if either side is null, even when both are.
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

fun equals(set1: Set<Any?>?, set2: Set<Any?>?): Boolean {
    if (set1 == null || set2 == null) {
        return false
    }

    if (set1.size != set2.size) {
        return false
    }

    // Elements are compared pairwise in iteration order.
    for (z in set1.zip(set2)) {
        if (z.first != z.second) {
            return false
        }
    }

    return true
}

fun equals(map1: Map<String, Any?>?, map2: Map<String, Any?>?): Boolean {
    if (map1 == null || map2 == null) {
        return false
    }

    if (map1.size != map2.size) {
        return false
    }

    // Entries are compared pairwise in iteration order, key and value both.
    for (z in map1.entries.zip(map2.entries)) {
        if (z.first.key != z.second.key || z.first.value != z.second.value) {
            return false
        }
    }

    return true
}

fun Location.toLatLng() = LatLng(this.latitude, this.longitude)
fun LatLng.toLocation() = Location("").also {
    it.latitude = this.latitude
    it.longitude = this.longitude
}


// extension functions

inline fun <reified T : ViewGroup.LayoutParams> View.layoutParams(
        block: T.() -> Unit) {
    // The block runs only when the params are of type T. Otherwise nothing happens.
    if (layoutParams is T) block(layoutParams as T)
}

fun View.dpToPx(dp: Int): Int = this.context.dpToPx(dp)

fun View.margin(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    // Values are in dp. A null argument leaves that margin as it is, and views without margin
    // params are left unchanged.
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    left?.let { params.leftMargin = dpToPx(it) }
    top?.let { params.topMargin = dpToPx(it) }
    right?.let { params.rightMargin = dpToPx(it) }
    bottom?.let { params.bottomMargin = dpToPx(it) }
}

fun EditText.endEditing() {
    this.clearFocus()
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

fun View.onLayout(f: () -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener (
        object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Waits for a nonzero measured size. The listener is removed before f, so f runs
                // once even if it triggers another layout.
                if (measuredWidth > 0 && measuredHeight > 0) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)

                    f()
                }
            }
        }
    )
}

fun View.onScroll(callback: (Int, Int) -> Unit) {
    // These hold the last reported offsets. The tree-wide listener also fires for other views'
    // scrolls, so the callback runs only when this view's offset changes.
    var oldX = 0
    var oldY = 0
    viewTreeObserver?.addOnScrollChangedListener {
        if (oldX != this.scrollX || oldY != this.scrollY) {
            callback(this.scrollX, this.scrollY)
            oldX = this.scrollX
            oldY = this.scrollY
        }
    }
}
