/*
 * Extends Note with a list of unavailable fuel types and a note type, and converts it to and from
 * a compact JSON object with short keys. fromJson needs the parser to be positioned on the
 * START_OBJECT token. It then walks name and value pairs until END_OBJECT and hands each known key
 * to the matching Helper reader. toJsonObject writes the same twelve keys back through Helper
 * writers, so a note read from JSON can be written again under the same names.
 */
package com.veltania.gasnow.entities

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.veltania.adnow.utilities.Helper
import com.veltania.core.entities.DurationType
import com.veltania.core.entities.Note
import org.json.JSONObject

class GasStationNote: Note() {
    companion object

    var unavailableFuelTypes: ArrayList<FuelType>? = null
    var type: NoteType = NoteType.NOT_DEFINED

    override fun fromJson(parser: JsonParser) {
        // Reads the token the parser is already on; the method does not advance to the object
        // itself.
        val token: JsonToken? = parser.currentToken
        var fieldName:String?

        if(token != JsonToken.START_OBJECT) {
            // Any other current token, including none at all, stops parsing with the parser's
            // location.
            throw JsonParseException(parser, "Unexpected token: " + token, parser.currentLocation)
        }

        // Each pass starts on a field-name token, so the loop ends exactly at this object's
        // closing brace.
        while(parser.nextToken() != JsonToken.END_OBJECT) {
            fieldName = parser.currentName
            // Advances onto the value so that the Helper reader sees the value and not the name.
            parser.nextToken()
            when(fieldName) {
                "ca" -> confirmAccountCode = Helper.getString(parser)
                "pc" -> isPermanentlyClosed = Helper.getBoolean(parser)
                "dt" -> durationType = Helper.getEnum(parser, DurationType.NOT_DEFINED)
                "ed" -> estimatedDuration = Helper.getInt(parser)
                "r" -> remark = Helper.getString(parser)
                "cd" -> confirmDate = Helper.getDate(parser)
                "cc" -> confirmCount = Helper.getInt(parser).toUInt()
                "d" -> date = Helper.getDate(parser)
                "t" -> type = Helper.getEnum(parser, NoteType.NOT_DEFINED)
                "xd" -> expirationDate = Helper.getDate(parser)
                "u" -> unavailableFuelTypes = Helper.getEnumList(parser, FuelType.NOT_DEFINED)
                "a" -> accountCode = Helper.getString(parser)
                else -> Helper.parseIgnoreRecursive(parser)
            }
        }
    }

    override fun toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        Helper.putDate(jsonObject, "d", date)
        Helper.putString(jsonObject, "a", accountCode)
        Helper.putString(jsonObject, "ca", confirmAccountCode)
        Helper.putDate(jsonObject, "cd", confirmDate)
        // confirmCount is read back with toUInt, so converting it to Int here keeps the same 32
        // bits across a write and a read.
        Helper.putInt(jsonObject, "cc", confirmCount.toInt())
        Helper.putDate(jsonObject, "xd", expirationDate)
        Helper.putString(jsonObject, "r", remark)
        Helper.putBoolean(jsonObject, "pc", isPermanentlyClosed)
        Helper.putInt(jsonObject, "ed", estimatedDuration)
        Helper.putEnum(jsonObject, "dt", durationType)
        Helper.putEnum(jsonObject, "t", type)
        // "u" holds the unavailable fuel types, which fromJson reads back using NOT_DEFINED as the
        // default.
        Helper.putEnumList(jsonObject, "u", unavailableFuelTypes)
        return jsonObject
    }
}
