/*
 * Holds a fuel type's price from two sources, a synced price and an account price, each with its
 * own date, plus an account code and an increase flag. The computed price and date prefer the
 * account pair whenever accountPrice is positive, and compareTo orders by that effective price.
 * fromJson and toJsonObject map the constructor fields to short keys and store dates as "yy-MM-dd
 * HH:mm" text. level lives outside both the constructor and the JSON, so it has to be set
 * separately.
 */
package com.veltania.gasnow.entities

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.veltania.adnow.entities.EntityFromJson
import com.veltania.adnow.entities.EntityToJson
import com.veltania.adnow.utilities.Helper
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.Date

data class FuelPrice(
    var fuelType: FuelType,
    var syncPrice: Double = 0.0,
    var syncDate: Date? = null,
    var accountPrice: Double = 0.0,
    var accountDate: Date? = null,
    var accountCode: String? = null,
    var increase: Boolean = false
): EntityFromJson,
EntityToJson,
Comparable<FuelPrice> {

    constructor() : this(FuelType.NOT_DEFINED)

    /**
     * Because level is declared in the body, data-class equals, hashCode, toString and copy ignore
     * it.
     */
    var level: Level = Level.NOT_DEFINED

    /**
     * For example, accountPrice 1.55 with syncPrice 1.49 gives 1.55, while an accountPrice of 0.0
     * or below falls back to 1.49.
     */
    val price
        get() = if (accountPrice > 0) accountPrice else syncPrice

    /**
     * Uses the same test as price, so the date always belongs to the price that was chosen. It is
     * null if that source has no date.
     */
    val date
        get() = if (accountPrice > 0) accountDate else syncDate

    enum class Level {
        NOT_DEFINED, LOW, MEDIUM, HIGH;

        /**
         * NOT_DEFINED falls to the else branch and returns 0, so a caller gets no drawable for an
         * unset level.
         */
        fun toResourceId(): Int {
            return when (this) {
                LOW -> R.drawable.band_price_low
                MEDIUM -> R.drawable.band_price_medium
                HIGH -> R.drawable.band_price_high
                else -> 0
            }
        }
    }

    @Throws(JsonParseException::class, IOException::class)
    override fun fromJson(parser: JsonParser) {
        if (parser.currentToken != JsonToken.START_OBJECT) {
            throw JsonParseException(parser, "Unexpected token: ${parser.currentToken}", parser.currentLocation)
        }

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val fieldName = parser.currentName
            parser.nextToken()
            when (fieldName) {
                "t" -> fuelType = Helper.getEnum(parser, FuelType.NOT_DEFINED)
                "p" -> syncPrice = Helper.getDouble(parser)
                "d" -> syncDate = CoreHelper.dateFromString("yy-MM-dd HH:mm", parser.text)
                "ap" -> accountPrice = Helper.getDouble(parser)
                "ad" -> accountDate = CoreHelper.dateFromString("yy-MM-dd HH:mm", parser.text)
                "a" -> accountCode = Helper.getString(parser)
                "i" -> increase = Helper.getInt(parser) != 0

                else -> Helper.parseIgnoreRecursive(parser)
            }
        }
    }

    @Throws(JSONException::class)
    override fun toJsonObject(): JSONObject {
        val json = JSONObject()
        Helper.putEnum(json, "t", fuelType)
        Helper.putDouble(json, "p", syncPrice)
        Helper.putString(json, "d", CoreHelper.stringFromDate("yy-MM-dd HH:mm", syncDate))
        Helper.putDouble(json, "ap", accountPrice)
        Helper.putString(json, "ad", CoreHelper.stringFromDate("yy-MM-dd HH:mm", accountDate))
        Helper.putString(json, "a", accountCode)
        // "i" is written only when the flag is true. fromJson treats any nonzero int as true and
        // leaves the flag unchanged when the key is absent.
        if (increase) Helper.putInt(json, "i", 1)
        return json
    }

    /**
     * Equal effective prices give 0, and a price of 1.49 against 1.55 gives -1, so an ascending
     * sort puts the cheapest first.
     */
    override fun compareTo(other: FuelPrice): Int {
        return if (price < other.price) -1
        else if (price > other.price) 1
        else 0
    }

}
