/*
 * Holds a purpose with an extra layout string, built either from four explicit values or from a
 * JSON object. It does not extend Purpose and declares the shared fields itself.
 */
package com.lanrovo.helper.models

import org.json.JSONObject

open class PurposeExternal {
    var id: Int
    var name: String
    var description: String
    var layout: String

    constructor(mId: Int, mName: String, mDescription: String, mLayout: String) {
        this.id = mId
        this.name = mName
        this.description = mDescription
        this.layout = mLayout
    }

    /**
     * Reads id, name, descriptionLegal and layout independently, so one absent or unreadable key
     * only resets that field to 0 or an empty string.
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

        try {
            layout = purposeObject.getString("layout")
        } catch (e: Exception) {
            layout = ""
        }

    }

    /**
     * Uses the same Purpose{ label as Purpose and adds the layout value.
     */
    override fun toString(): String {
        return "Purpose{" +
                "id=" + id +
                ", name='" + name + '\''.toString() +
                ", description='" + description + '\''.toString() +
                ", layout='" + layout + '\''.toString() +
                '}'.toString()
    }
}
