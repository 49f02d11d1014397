/*
 * Holds one notification subscription: an id, a token, per-fuel price thresholds and two flags. It
 * converts to and from a JSON object with one-letter keys. fromJson reads from a streaming Jackson
 * parser, and toJsonObject builds an org.json object with the same keys, so output from one can be
 * read by the other. The custom copy also copies each fuel price object instead of sharing the
 * list's elements.
 */
package com.veltania.gasnow.entities

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.veltania.adnow.entities.EntityFromJson
import com.veltania.adnow.entities.EntityToJson
import com.veltania.adnow.utilities.Helper
import com.veltania.gasnow.utilities.equals
import org.json.JSONObject
import java.util.Objects
import java.util.UUID

class Notification(
    var id: UUID,
    var token: String = "",
    var values: List<NotificationFuelPrice> = listOf(),
    var favoritesOnly: Boolean = false,
    var isDisabled: Boolean = false): EntityFromJson, EntityToJson {
    /**
     * No-argument form, so an instance can be created first and then filled by fromJson.
     */
    constructor() : this(UUID(0, 0))

    // By default the fuel prices are copied too, not shared
    fun copy(
        id: UUID = this.id,
        token: String = this.token,
        values: List<NotificationFuelPrice> = this.values.map { it.copy() },
        favoritesOnly: Boolean = this.favoritesOnly,
        isDisabled: Boolean = this.isDisabled): Notification {
        return Notification(id, token, values, favoritesOnly, isDisabled)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Notification
        return id == other.id &&
                token == other.token &&
                equals(values, other.values) &&
                favoritesOnly == other.favoritesOnly &&
                isDisabled == other.isDisabled
    }

    override fun hashCode(): Int {
        // isDisabled is left out of the hash. This stays consistent with equals, because objects
        // that are equal there also match on every hashed field.
        return Objects.hash(id, token, values, favoritesOnly)
    }

    override fun fromJson(parser: JsonParser) {
        val currentToken = parser.currentToken
        if (currentToken != JsonToken.START_OBJECT)
            throw JsonParseException(parser, "Unexpected token: $currentToken", parser.currentLocation)

        // Each pass reads a field name, advances to its value, then consumes that value. Unknown
        // fields are skipped together with their nested content, which keeps the loop aligned on
        // the next name. Keys that are absent leave their fields unchanged.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val fieldName = parser.currentName
            parser.nextToken()
            when (fieldName) {
                "d" -> { isDisabled = Helper.getBoolean(parser) }
                "f" -> { favoritesOnly = Helper.getBoolean(parser) }
                "i" -> { id = Helper.getUUID(parser) }
                "t" -> { token = Helper.getString(parser) }
                "v" -> { values = Helper.getList(parser, NotificationFuelPrice::class.java) }
                else -> Helper.parseIgnoreRecursive(parser)
            }
        }
    }

    override fun toJsonObject(): JSONObject {
        val json = JSONObject()
        Helper.putUUID(json, "i", id)
        Helper.putString(json, "t", token)
        // With no fuel prices, both "v" and "f" are omitted. Reading that JSON into a new instance
        // therefore leaves values empty and favoritesOnly false.
        if (values.isNotEmpty()) {
            Helper.putList(json, "v", values)
            Helper.putBoolean(json, "f", favoritesOnly)
        }
        Helper.putBoolean(json, "d", isDisabled)
        return json
    }

    companion object
}
