/*
 * Copies each entry of the reply's "config" object into a read-only map of raw org.json values,
 * giving null when the reply or that object is empty.
 */
package com.lorveria.metadata.config

import org.json.JSONObject

object JsonConfigParser {
    fun parseConfig(jsonResponse: JSONObject): Map<String, Any>? {
        if (jsonResponse.length() == 0) return null

        // A reply without a "config" object makes getJSONObject throw JSONException instead of
        // returning null.
        val jsonObject = jsonResponse.getJSONObject("config")
        if (jsonObject.length() < 1) return null

        val keys = jsonObject.keys()
        val configMap = HashMap<String, Any>()

        while (keys.hasNext()) {
            val currKey = keys.next()
            val currValue = jsonObject.get(currKey)
            configMap.put(currKey, currValue)
        }

        return configMap.toMap()
    }
}
