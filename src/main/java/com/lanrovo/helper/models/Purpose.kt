/*
 * Holds a purpose as an id, a name and a description, built either from explicit values or from a
 * JSON object. The class is open, so subclasses can extend it.
 */
package com.lanrovo.helper.models

import org.json.JSONObject

open class Purpose {
    var id: Int
    var name: String
    var description: String

    constructor(mId: Int, mName: String, mDescription: String) {
        this.id = mId
        this.name = mName
        this.description = mDescription
    }

    /**
     * Each key is read on its own, and a missing or unreadable key gives 0 or an empty string. The
     * description comes from descriptionLegal.
     */
    constructor(purposeObject: JSONObject) {

        try {
            id = purposeObject.getInt("id")
        } catch (e: Exception) {
            id = 0
        }

        try {
            name = purposeObject.getString("name")
        } catch (e: Exception) {
            name = ""
        }

        try {
            description = purposeObject.getString("descriptionLegal")
        } catch (e: Exception) {
            description = ""
        }

    }

    override fun toString(): String {
        return "Purpose{" +
                "id=" + id +
                ", name='" + name + '\''.toString() +
                ", description='" + description + '\''.toString() +
                '}'.toString()
    }
}
