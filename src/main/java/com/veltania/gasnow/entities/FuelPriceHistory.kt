/*
 * Records one dated price point for a fuel type, with a flag saying whether the price was
 * observed. Unlike FuelPrice, the date is non-nullable, and the no-argument constructor fills
 * every field so that fromJson can overwrite whichever keys are present. The object moves to and
 * from JSON under "t", "p", "d" and "o", and the date is stored as "yy-MM-dd HH:mm" text.
 */
package com.veltania.gasnow.entities

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.veltania.adnow.entities.EntityFromJson
import com.veltania.adnow.entities.EntityToJson
import com.veltania.adnow.utilities.Helper
import com.veltania.core.utilities.CoreHelper
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.Date

data class FuelPriceHistory(
    var fuelType: FuelType,
    var price: Double,
    var date: Date,
    var isObservedPrice: Boolean
): EntityFromJson,
EntityToJson {

    /**
     * Date() is the moment of construction, so a parsed record without a "d" key keeps that time.
     */
    constructor() : this(FuelType.NOT_DEFINED, 0.0, Date(), false)

    @Throws(JsonParseException::class, IOException::class)
    override fun fromJson(parser: JsonParser) {
        if (parser.currentToken != JsonToken.START_OBJECT) {
            throw JsonParseException(parser, "Unexpected token: ${parser.currentToken}", parser.currentLocation)
        }
        // Keys arrive in any order, and an unknown key goes to parseIgnoreRecursive so the loop
        // can continue.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val fieldName = parser.currentName
            parser.nextToken()
            when (fieldName) {
                "t" -> fuelType = Helper.getEnum(parser, FuelType.NOT_DEFINED)
                "p" -> price = Helper.getDouble(parser)
                "o" -> isObservedPrice = Helper.getBoolean(parser)
                "d" -> date = CoreHelper.dateFromString("yy-MM-dd HH:mm", parser.text)
                else -> Helper.parseIgnoreRecursive(parser)
            }
        }
    }

    @Throws(JSONException::class)
    override fun toJsonObject(): JSONObject {
        val json = JSONObject()
        Helper.putEnum(json, "t", fuelType)
        Helper.putDouble(json, "p", price)
        // The pattern drops seconds, so writing the object out and reading it back truncates the
        // date to the minute.
        Helper.putString(json, "d", CoreHelper.stringFromDate("yy-MM-dd HH:mm", date))
        // The flag is stored as a JSON boolean here and read back with getBoolean, whereas
        // FuelPrice encodes its increase flag as an int.
        Helper.putBoolean(json, "o", isObservedPrice)
        return json
    }

}
