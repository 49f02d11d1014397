/*
 * Holds one autocomplete place suggestion, with its display text, location and id. Jackson parses
 * it in and org.json builds it out, both using the short keys t, l and i.
 */
package com.veltania.core.entities

import android.location.Location
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.veltania.adnow.entities.EntityFromJson
import com.veltania.adnow.entities.EntityToJson
import com.veltania.adnow.utilities.Helper
import org.json.JSONObject
import java.util.Locale

class AutoCompletePlace : EntityFromJson, EntityToJson {
    var text: String? = null
    var location: Location? = null
    var id: String? = null
    /**
     * Neither JSON method reads or writes this flag, so it is false again after a round trip.
     */
    @get:JvmName("canBeDeleted")
    var canBeDeleted = false

    override fun fromJson(parser: JsonParser) {
        val token = parser.currentToken
        if (token != JsonToken.START_OBJECT)
            throw JsonParseException(parser, "Unexpected token: $token", parser.currentLocation)
        // The parser must already sit on this object's START_OBJECT. Each field name is read and
        // the parser is stepped to its value, and unknown fields are skipped whole so nested
        // values do not break the loop.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val currentName = parser.currentName
            parser.nextToken()
            when (currentName) {
                "t" -> this.text = Helper.getString(parser)
                "l" -> this.location = Helper.getLocation(parser)
                "i" -> this.id = Helper.getString(parser)
                else -> Helper.parseIgnoreRecursive(parser)
            }
        }
    }

    override fun toJsonObject(): JSONObject {
        val ret = JSONObject()
        Helper.putString(ret, "t", this.text)
        val location = this.location
        if (location != null) {
            // Locale.US keeps the decimal point a dot; for example 52.5 and 13.4 become
            // 52.500000,13.400000.
            val locationString = String.format(Locale.US, "%.6f,%.6f", location.latitude, location.longitude)
            Helper.putString(ret, "l", locationString)
        }
        Helper.putString(ret, "i", this.id)
        return ret
    }

    override fun toString(): String {
        // Requires text to be set.
        return this.text!!
    }
}
