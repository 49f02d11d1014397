/*
 * Turns one JSON object into a record holding an id, a name and a policy URL. Each key is read
 * separately, so an absent or unreadable key only resets its own field to 0 or an empty string.
 */
package com.lanrovo.helper.models

import org.json.JSONObject

class GoogleATP {
    var id: Int
    var name: String
    var policyUrl: String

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
            policyUrl = jsonObject.getString("policyUrl")
        } catch (e: Exception) {
            policyUrl = ""
        }

    }

    override fun toString(): String {
        return "Vendor{" +
                "id=" + id +
                ", name='" + name + '\''.toString() +
                ", policyUrl='" + policyUrl + '\''.toString() +
                '}'.toString()
    }
}
