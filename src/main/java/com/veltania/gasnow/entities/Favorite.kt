/*
 * Favorite entry pairing a UUID with a list of FavoriteValue items, read from a streaming Jackson
 * parser and written to an org.json object under the short keys i and v.
 */
package com.veltania.gasnow.entities

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.veltania.adnow.entities.EntityFromJson
import com.veltania.adnow.entities.EntityToJson
import com.veltania.adnow.utilities.Helper
import java.io.IOException
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

data class Favorite (var id: UUID, var values: List<FavoriteValue>) : Cloneable, EntityFromJson, EntityToJson {

    /**
     * Starts with an all-zero UUID and empty list; fromJson replaces only the fields whose keys
     * appear.
     */
    constructor() : this(UUID(0, 0), listOf())

    @Throws(JsonParseException::class, IOException::class)
    override fun fromJson(parser: JsonParser) {
        // The parser must already sit on the object's START_OBJECT token; the loop ends at the
        // matching END_OBJECT.
        if (parser.currentToken !== JsonToken.START_OBJECT)
            throw JsonParseException(parser, "Unexpected token: " + parser.currentToken, parser.currentLocation);
        while (parser.nextToken() !== JsonToken.END_OBJECT) {
            val name = parser.currentName
            // Moves from the field name to its value before dispatching on the name.
            parser.nextToken()
            if (name == "i")
                id = Helper.getUUID(parser)
            else if (name == "v")
                values = Helper.getList(parser, FavoriteValue::class.java)
            else
                Helper.parseIgnoreRecursive(parser)
        }
    }

    @Throws(JSONException::class)
    override fun toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        Helper.putUUID(jsonObject, "i", id)
        Helper.putList(jsonObject, "v", values)
        return jsonObject
    }

    public override fun clone(): Any {
        // Object.clone makes a shallow copy, so the clone shares the same values list.
        return super.clone()
    }

}
