package com.veltania.gasnow.entities

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.veltania.adnow.utilities.Helper
import com.veltania.core.entities.DurationType
import com.veltania.core.entities.Note
import org.json.JSONObject

class NoteHistory: Note() {
    companion object

    var unavailableFuelTypes: ArrayList<FuelType>? = null
    var type: NoteType = NoteType.NOT_DEFINED

    override fun fromJson(parser: JsonParser) {
        val token: JsonToken? = parser.currentToken
        var fieldName: String?

        if(token != JsonToken.START_OBJECT) {
            throw JsonParseException(parser, "Unexpected token: " + token, parser.currentLocation)
        }

        while(parser.nextToken() != JsonToken.END_OBJECT) {
            fieldName = parser.currentName
            parser.nextToken()
            when(fieldName) {
                "" -> confirmAccountCode = Helper.getString(parser)
                "" -> isPermanentlyClosed = Helper.getBoolean(parser)
                "" -> durationType = Helper.getEnum(parser,
                    DurationType.NOT_DEFINED) as DurationType
                "" -> estimatedDuration = Helper.getInt(parser)
                "" -> remark = Helper.getString(parser)
                "" -> date = Helper.getDate(parser)
                "" -> confirmDate = Helper.getDate(parser)
                "cc" -> confirmCount = Helper.getInt(parser).toUInt()
                "" -> type = Helper.getEnum(parser,
                    NoteType.NOT_DEFINED) as NoteType
                "" -> unavailableFuelTypes = Helper.getEnumList(parser,
                    FuelType.NOT_DEFINED)
                "" -> accountCode = Helper.getString(parser)
                else -> Helper.parseIgnoreRecursive(parser)
            }
        }
    }

    override fun toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        Helper.putDate(jsonObject, "", date)
        Helper.putEnum(jsonObject, "", type)
        Helper.putEnumList(jsonObject, "", unavailableFuelTypes)
        Helper.putBoolean(jsonObject, "", isPermanentlyClosed)
        Helper.putEnum(jsonObject, "", durationType)
        Helper.putInt(jsonObject, "", estimatedDuration)
        Helper.putString(jsonObject, "", remark)
        Helper.putString(jsonObject, "", accountCode)
        Helper.putString(jsonObject, "", confirmAccountCode)
        Helper.putDate(jsonObject, "", confirmDate)
        Helper.putInt(jsonObject, "cc", confirmCount.toInt())
        return jsonObject
    }
}
