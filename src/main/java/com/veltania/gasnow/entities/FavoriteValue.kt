/*
 * Pairs a fuel type with a numeric alert value and moves it to and from JSON under the short keys
 * "t" and "v". fromJson reads from a Jackson streaming parser that the caller has already placed
 * on the object's START_OBJECT token, and it consumes tokens up to the matching END_OBJECT. Keys
 * that are absent leave the current field values as they were. toJsonObject writes the same two
 * keys into an org.json object.
 */
package com.veltania.gasnow.entities

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.veltania.adnow.entities.EntityFromJson
import com.veltania.adnow.entities.EntityToJson
import com.veltania.adnow.utilities.Helper
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

data class FavoriteValue(
    var fuelType: FuelType,
    var alertValue: Double
): Cloneable,
EntityFromJson, EntityToJson {

    /**
     * The no-argument form gives NOT_DEFINED with an alert value of 0.0, an empty target for
     * fromJson to fill.
     */
    constructor() : this(FuelType.NOT_DEFINED)

    constructor(fuelType: FuelType) : this(fuelType, 0.0)

    /**
     * The class implements Cloneable, so Object.clone makes a field-by-field copy of the enum
     * reference and the double.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    @Throws(JsonParseException::class, IOException::class)
    override fun fromJson(parser: JsonParser) {
        if (parser.currentToken != JsonToken.START_OBJECT) {
            throw JsonParseException(parser, "Unexpected token: ${parser.currentToken}", parser.currentLocation)
        }
        // Each pass reads a key, then steps onto its value. Unknown keys go to
        // parseIgnoreRecursive so the loop can carry on at the next key.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val fieldName = parser.currentName
            parser.nextToken()
            when (fieldName) {
                "t" -> fuelType = Helper.getEnum(parser, FuelType.NOT_DEFINED)
                "v" -> alertValue = Helper.getDouble(parser)
                else -> Helper.parseIgnoreRecursive(parser)
            }
        }
    }

    @Throws(JSONException::class)
    override fun toJsonObject(): JSONObject {
        val json = JSONObject()
        Helper.putEnum(json, "t", fuelType)
        Helper.putDouble(json, "v", alertValue)
        return json
    }

}
