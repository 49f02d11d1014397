/*
 * Turns one JSON object into a special feature with an id, a name and a description taken from
 * descriptionLegal. Any key that is missing or cannot be read leaves its field at 0 or an empty
 * string, independently of the others.
 */
package com.lanrovo.helper.models

import org.json.JSONObject

class SpecialFeature {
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
            description = jsonObject.getString("descriptionLegal")
        } catch (e: Exception) {
            description = ""
        }

    }

    override fun toString(): String {
        return "Special Feature{" +
                "id=" + id +
                ", name='" + name + '\''.toString() +
                ", description='" + description + '\''.toString() +
                '}'.toString()
    }
}
