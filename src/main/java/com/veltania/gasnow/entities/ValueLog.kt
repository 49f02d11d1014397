/*
 * Holds an account code and date, a confirming account code and date, and a confirmation count,
 * and converts them to and from JSON under the short keys a, ad, ca, cd and cc. fromJson reads a
 * Jackson token stream that must already sit on the object's opening brace, and fills only the
 * properties whose keys appear. toJsonObject writes the same keys and formats both dates with the
 * same "yy-MM-dd HH:mm:ss" pattern that fromJson parses, so its output can be read back.
 */
package com.veltania.gasnow.entities

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.veltania.adnow.entities.EntityFromJson
import com.veltania.adnow.entities.EntityToJson
import com.veltania.adnow.utilities.Helper
import com.veltania.core.utilities.CoreHelper
import org.json.JSONObject
import java.util.Date
import java.util.Objects

data class ValueLog(
        var accountCode: String? = null,
        var accountDate: Date? = null,
        var confirmAccountCode: String? = null,
        var confirmDate: Date? = null,
        var confirmCount: UInt = 0u
) : EntityFromJson, EntityToJson {

  companion object {
  }

  // Helper.getObject/getHashMap create entities through a no-arg constructor, which Kotlin does not
  // generate here because confirmCount is a UInt.
  constructor() : this(accountCode = null)

  /**
   * Only an object of exactly the same runtime class can be equal, and all five properties must
   * match.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as ValueLog

    if (accountCode != other.accountCode) return false
    if (accountDate != other.accountDate) return false
    if (confirmAccountCode != other.confirmAccountCode) return false
    if (confirmDate != other.confirmDate) return false
    if (confirmCount != other.confirmCount) return false

    return true
  }

  /**
   * Hashes the same five properties that equals compares, so equal logs always give equal hash
   * codes.
   */
  override fun hashCode() = Objects.hash(accountCode, accountDate, confirmAccountCode, confirmDate, confirmCount)

  /**
   * When the loop ends, the parser sits on the object's END_OBJECT token, so a caller can go on
   * reading the surrounding JSON.
   */
  override fun fromJson(parser: JsonParser) {

    if (parser.currentToken == JsonToken.START_OBJECT) {
      while (parser.nextToken() != JsonToken.END_OBJECT) {

        val fieldName = parser.currentName
        // Moves from the field name to its value, so each branch below reads the value token and
        // not the name.
        parser.nextToken()

        when (fieldName) {
          "a" -> accountCode = Helper.getString(parser)
          "ad" -> accountDate = CoreHelper.dateFromString("yy-MM-dd HH:mm:ss", parser.text)
          "ca" -> confirmAccountCode = Helper.getString(parser)
          "cd" -> confirmDate = CoreHelper.dateFromString("yy-MM-dd HH:mm:ss", parser.text)
          "cc" -> confirmCount = Helper.getInt(parser).toUInt()
          else -> {
            // Unrecognized keys are handed to Helper.parseIgnoreRecursive so the loop can carry on
            // with the next field name.
            Helper.parseIgnoreRecursive(parser)
          }
        }
      }
    } else throw JsonParseException(parser, "Unexpected token: ${parser.currentToken}", parser.currentLocation)
  }

  override fun toJsonObject() = JSONObject().apply {
    // @formatter:off
    Helper.putString(this, "a", accountCode)
    Helper.putString(this, "ad", CoreHelper.stringFromDate("yy-MM-dd HH:mm:ss", accountDate))
    Helper.putString(this, "ca", confirmAccountCode)
    Helper.putString(this, "cd", CoreHelper.stringFromDate("yy-MM-dd HH:mm:ss", confirmDate))
    // toInt is the inverse of fromJson's toUInt, so a count above Int.MAX_VALUE is written as a
    // negative number and reads back unchanged.
    Helper.putInt(this, "cc", confirmCount.toInt())
    // @formatter:on
  }
}
