/*
 * Pairs a fuel type with a price threshold for a notification and serializes the pair as a JSON
 * object under keys "t" and "p". As a data class, its generated copy is what Notification.copy
 * uses to duplicate each element.
 */
package com.veltania.gasnow.entities

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.veltania.adnow.entities.EntityFromJson
import com.veltania.adnow.entities.EntityToJson
import com.veltania.adnow.utilities.Helper
import org.json.JSONObject

data class NotificationFuelPrice(
        var fuelType: FuelType,
        var priceThreshold: Double): EntityFromJson, EntityToJson {
    /**
     * The secondary constructors default the threshold to 0.0 and the fuel type to NOT_DEFINED.
     * Together they give a no-argument instance for fromJson to fill.
     */
    constructor(fuelType: FuelType) : this(fuelType, 0.0)

    constructor() : this(FuelType.NOT_DEFINED)

    override fun fromJson(parser: JsonParser) {
        val currentToken = parser.currentToken
        if (currentToken != JsonToken.START_OBJECT)
            throw JsonParseException(parser, "Unexpected token: $currentToken", parser.currentLocation)

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val fieldName = parser.currentName
            parser.nextToken()
            when (fieldName) {
                "t" -> { fuelType = Helper.getEnum(parser, FuelType.NOT_DEFINED) }
                "p" -> { priceThreshold = Helper.getDouble(parser) }
                else -> Helper.parseIgnoreRecursive(parser)
            }
        }
    }

    override fun toJsonObject(): JSONObject {
        val json = JSONObject()
        Helper.putEnum(json, "t", fuelType)
        Helper.putDouble(json, "p", priceThreshold)
        return json
    }

    companion object
}
