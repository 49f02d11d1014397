// Stand-ins for the AATKit SDK's internal log and unit helpers, which the first commit lacks.
package com.taltator.addapptr.internal.module

import android.content.Context
import android.util.Log
import kotlin.math.roundToInt

object Logger {
    private const val TAG = "AATKit"

    fun isLoggable(priority: Int): Boolean = Log.isLoggable(TAG, priority)

    fun v(source: Any, message: String) {
        Log.v(TAG, "${source.javaClass.simpleName}: $message")
    }
}

object Utils {
    fun convertDpToPixel(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density).roundToInt()
}
