/*
 * Carries optional screen-on and screen-locked flags and writes only the known ones into a JSON
 * string.
 */
package com.raltatia

import org.json.JSONObject

data class ScreenStatus(
    val isScreenOn: Boolean?,
    val isScreenLocked: Boolean?

) {
    fun toJson(): String {
        val jsonObject = JSONObject()
        // Null flags are left out of the JSON, so when both are null the result is {}.
        if (isScreenOn != null) {
            jsonObject.put("is_screen_on", isScreenOn)
        }
        if (isScreenLocked != null) {
            jsonObject.put("is_screen_locked", isScreenLocked)
        }
        return jsonObject.toString()
    }

    override fun toString(): String {
        return "ScreenStatusCoreResult(isScreenOn=$isScreenOn, isScreenLocked=$isScreenLocked)"
    }
}
