/*
 * Models a vendor with an id, a name, a policy URL and six lists of integer ids, built either from
 * a JSON object or from values passed in. The JSON constructor first gives every list an empty
 * ArrayList. It then reads each scalar and each array in its own try block, so absent or malformed
 * keys leave defaults instead of failing the whole object. The lists are typed as read-only List
 * and are filled only through casts to ArrayList.
 */
package com.lanrovo.helper.models

import org.json.JSONObject

class Vendor {
    var id: Int
    var name: String
    var policyUrl: String
    var purposeIds: List<Int>
    var legIntPurposeIds: List<Int>
    var featureIds: List<Int>
    var featureSpecialIds: List<Int>
    var purposeSpecialIds: List<Int>
    var externalpurpose: List<Int>

    constructor(jsonObject: JSONObject) {

        // These assignments come first because the fill loops below cast each field to ArrayList,
        // and a list whose array is missing must still end up assigned.
        purposeIds = ArrayList()
        featureIds = ArrayList()
        legIntPurposeIds = ArrayList()
        purposeSpecialIds = ArrayList()
        featureSpecialIds = ArrayList()
        externalpurpose = ArrayList()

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

        try {
            val purposes = jsonObject.getJSONArray("purposes")
            val length = purposes.length()
            // An element that getInt cannot read ends the loop, and the empty catch keeps the ids
            // already added, so [2, "x", 4] gives [2].
            for (i in 0
            until length) {
                (purposeIds as ArrayList<Int>).add(purposes.getInt(i))
            }
        } catch (e: Exception) {
        }

        try {
            val features = jsonObject.getJSONArray("features")
            val length = features.length()
            for (i in 0
            until length) {
                (featureIds as ArrayList<Int>).add(features.getInt(i))
            }
        } catch (e: Exception) {
        }

        try {
            val purposes = jsonObject.getJSONArray("legIntPurposes")
            val length = purposes.length()
            for (i in 0
            until length) {
                (legIntPurposeIds as ArrayList<Int>).add(purposes.getInt(i))
            }
        } catch (e: Exception) {
        }

        try {
            val purposes = jsonObject.getJSONArray("specialPurposes")
            val length = purposes.length()
            for (i in 0
            until length) {
                (purposeSpecialIds as ArrayList<Int>).add(purposes.getInt(i))
            }
        } catch (e: Exception) {
        }

        try {
            val features = jsonObject.getJSONArray("specialFeatures")
            val length = features.length()
            for (i in 0
            until length) {
                (featureSpecialIds as ArrayList<Int>).add(features.getInt(i))
            }
        } catch (e: Exception) {
        }

        try {
            // Read from the all-lowercase externalpurpose key, unlike the externalPurposes key
            // that Stacks reads.
            val feature = jsonObject.getJSONArray("externalpurpose")
            val length = feature.length()
            for (i in 0
            until length) {
                (externalpurpose as ArrayList<Int>).add(feature.getInt(i))
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Stores the given lists as they are, so later changes the caller makes to them show through
     * this vendor. featureSpIds precedes purposeSpIds in the parameter order, so callers must pass
     * special features before special purposes.
     */
    constructor(
        id: Int, name: String, policyUrl: String, purposeIds: MutableList<Int>,
        legIntPurposeIds: MutableList<Int>, featureIds: MutableList<Int>, featureSpIds: MutableList<Int>,
        purposeSpIds: MutableList<Int>, externalpurpose: MutableList<Int>
    ) {
        this.id = id
        this.name = name
        this.policyUrl = policyUrl
        this.purposeIds = purposeIds
        this.legIntPurposeIds = legIntPurposeIds
        this.featureIds = featureIds
        this.purposeSpecialIds = purposeSpIds
        this.featureSpecialIds = featureSpIds
        this.externalpurpose = externalpurpose
    }


    /**
     * Prints the scalar fields and five of the lists, leaving out purposeSpecialIds.
     */
    override fun toString(): String {
        return "Vendor{" +
                "id=" + id +
                ", name='" + name + '\''.toString() +
                ", policyUrl='" + policyUrl + '\''.toString() +
                ", purposeIds=" + purposeIds +
                ", featureSpecialIds=" + featureSpecialIds +
                ", legIntPurposeIds=" + legIntPurposeIds +
                ", featureIds=" + featureIds +
                ", externalpurpose=" + externalpurpose +
                '}'.toString()
    }
}
