/*
 * Turns one JSON object into a feature with an id, a name and a description. Each key is read in
 * its own try block, so a missing or unreadable key falls back to 0 or an empty string without
 * touching the other fields.
 */
package com.lanrovo.helper.models

import org.json.JSONObject

class Feature {
    var id: Int
    var name: String
    var description: String

    constructor(jsonObject: JSONObject) {

        try {
            id = jsonObject.getInt("id")
        } catch (e: Exception) {
            id = 0
        }

        try {
            name = jsonObject.getString("name")
        } catch (e: Exception) {
            name = ""
        }

        try {
            // Filled from descriptionLegal, not from a key named description.
            description = jsonObject.getString("descriptionLegal")
        } catch (e: Exception) {
            description = ""
        }

    }

    override fun toString(): String {
        return "Feature{" +
                "id=" + id +
                ", name='" + name + '\''.toString() +
                ", description='" + description + '\''.toString() +
                '}'.toString()
    }
}
