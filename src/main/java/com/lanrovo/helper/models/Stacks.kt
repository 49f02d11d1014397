/*
 * Builds a stack from a JSON object: an id, a name and a description, plus three integer id lists
 * read from the purposes, externalPurposes and specialFeatures arrays. Each list is declared as a
 * read-only List but created as an ArrayList and filled through a cast. Every read has its own try
 * block, so a failure in one leaves the others intact.
 */
package com.lanrovo.helper.models

import org.json.JSONObject

class Stacks {
    var id: Int
    var name: String
    var description: String
    val purposeIds: List<Int>
    val externalPurposesIds: List<Int>
    val featureSpIds: List<Int>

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
            // Unlike the other models, the description is read from the description key.
            description = jsonObject.getString("description")
        } catch (e: Exception) {
            description = ""
        }

        // Created before the try, so the val is assigned even when the array is absent, which
        // leaves an empty list.
        purposeIds = ArrayList()
        try {
            val purposes = jsonObject.getJSONArray("purposes")
            val length = purposes.length()
            // getInt ends the loop at the first element it cannot turn into an int, and the ids
            // added before it are kept: [1, "a", 3] yields [1].
            for (i in 0
            until length) {
                (purposeIds as ArrayList<Int>).add(purposes.getInt(i))
            }
        } catch (e: Exception) {
        }

        externalPurposesIds = ArrayList()
        try {
            val purposes = jsonObject.getJSONArray("externalPurposes")
            val length = purposes.length()
            for (i in 0
            until length) {
                (externalPurposesIds as ArrayList<Int>).add(purposes.getInt(i))
            }
        } catch (e: Exception) {
        }

        featureSpIds = ArrayList()
        try {
            val features = jsonObject.getJSONArray("specialFeatures")
            val length = features.length()
            for (i in 0
            until length) {
                (featureSpIds as ArrayList<Int>).add(features.getInt(i))
            }
        } catch (e: Exception) {
        }

    }

    override fun toString(): String {
        return "Stacks{" +
                "id=" + id +
                ", name='" + name + '\''.toString() +
                ", description='" + description + '\''.toString() +
                '}'.toString()
    }
}
