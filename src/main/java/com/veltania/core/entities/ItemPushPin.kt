/*
 * Base for push pins that stand for items on the map. It holds their name, address, place,
 * distance, time and action state, and writes part of them to JSON under short keys. Subclasses
 * supply clone.
 */
package com.veltania.core.entities

import android.graphics.Point
import com.veltania.adnow.entities.EntityToJson
import com.veltania.adnow.utilities.Helper
import org.json.JSONObject
import java.util.EnumSet
import java.util.UUID

abstract class ItemPushPin : PushPinBase(), EntityToJson {
    var name: String? = null
    var address: String? = null
    /**
     * toJsonObject reads id, so id must be assigned before serializing, or lateinit throws.
     */
    lateinit var id: UUID
    var postcode: String? = null
    var city: String? = null
    var distance: Int = 0
    var time: Int = 0
    var mapPoint: Point? = null
    var uniqueCode: String? = null
    /**
     * Starts as an empty set of PushPinAction values.
     */
    var actionState = EnumSet.noneOf(PushPinAction::class.java)

    /**
     * Only id, address, postcode, city, location, unique code and action state are written; name,
     * distance, time and mapPoint are left out.
     */
    override fun toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        Helper.putUUID(jsonObject, KEY_ID, this.id)
        Helper.putString(jsonObject, KEY_ADDRESS, this.address)
        Helper.putString(jsonObject, KEY_POSTCODE, this.postcode)
        Helper.putString(jsonObject, KEY_CITY, this.city)
        Helper.putLocation(jsonObject, KEY_LOCATION, this.location)
        Helper.putString(jsonObject, KEY_UNIQUE_CODE, this.uniqueCode)
        Helper.putEnumSet(jsonObject, KEY_ACTION_STATE, this.actionState)
        return jsonObject
    }

    abstract fun clone(): ItemPushPin?

    companion object {
        private val KEY_ID = "i"
        private val KEY_ADDRESS = "a"
        private val KEY_POSTCODE = "z"
        private val KEY_CITY = "c"
        private val KEY_LOCATION = "l"
        private val KEY_UNIQUE_CODE = "uc"
        private val KEY_ACTION_STATE = "as"
    }
}
