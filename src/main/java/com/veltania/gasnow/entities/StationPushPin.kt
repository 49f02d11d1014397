/*
 * Models a gas station map pin that loads itself from short JSON keys, writes itself back under
 * the same keys, and keeps cached derived values. One cache is the fuel price chosen for the
 * current vehicle setting; the other is an open or closed state built from opening hours and
 * rebuilt after ten minutes. The setters for brand, openingHours and fuelPrices clear the caches
 * that depend on them, so those fields must be assigned through their properties. Two comparators
 * sort pins by distance and by price. Both treat a price at or below 0.0001 as missing.
 */
package com.veltania.gasnow.entities

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.veltania.adnow.entities.EntityFromJson
import com.veltania.adnow.utilities.Helper
import com.veltania.adnow.utilities.Helper.getBoolean
import com.veltania.adnow.utilities.Helper.getEnum
import com.veltania.adnow.utilities.Helper.getHashMap
import com.veltania.adnow.utilities.Helper.getInt
import com.veltania.adnow.utilities.Helper.getList
import com.veltania.adnow.utilities.Helper.getLocation
import com.veltania.adnow.utilities.Helper.getObject
import com.veltania.adnow.utilities.Helper.getString
import com.veltania.adnow.utilities.Helper.getUUID
import com.veltania.adnow.utilities.Helper.parseIgnoreRecursive
import com.veltania.adnow.utilities.Helper.putBoolean
import com.veltania.adnow.utilities.Helper.putEnum
import com.veltania.adnow.utilities.Helper.putHashMap
import com.veltania.adnow.utilities.Helper.putInt
import com.veltania.adnow.utilities.Helper.putList
import com.veltania.adnow.utilities.Helper.putObject
import com.veltania.adnow.utilities.Helper.putString
import com.veltania.adnow.utilities.Helper.putUUID
import com.veltania.core.entities.ItemPushPin
import com.veltania.core.entities.PushPinAction
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.utilities.Utilities
import java.util.Date
import java.util.UUID
import org.json.JSONObject

class StationPushPin : ItemPushPin(), EntityFromJson {

  companion object

  /**
   * Sorts nearest first. When distances tie, lower usable prices come first, and a pin with a
   * usable price sorts before one without. For example, at equal distance, a left price of 1.7
   * against a null right price gives -1.
   */
  internal class DistanceComparator : Comparator<StationPushPin> {
    override fun compare(left: StationPushPin, right: StationPushPin): Int {
      return when {
        left.distance < right.distance -> -1
        left.distance > right.distance -> +1
        else -> when {
          left.fuelPrice != null && left.fuelPrice!!.price > 0.0001 &&
              right.fuelPrice != null && right.fuelPrice!!.price > 0.0001 -> when {
            left.fuelPrice!!.price < right.fuelPrice!!.price -> -1
            left.fuelPrice!!.price > right.fuelPrice!!.price -> +1
            else -> 0
          }
          left.fuelPrice != null && left.fuelPrice!!.price > 0.0001 -> -1
          right.fuelPrice != null && right.fuelPrice!!.price > 0.0001 -> 1
          else -> 0
        }
      }
    }
  }

  /**
   * Pins with usable prices come first, in ascending price order, with equal prices broken by
   * distance. Pins without a usable price follow, ordered by distance among themselves.
   */
  internal class PriceComparator : Comparator<StationPushPin> {
    override fun compare(left: StationPushPin, right: StationPushPin): Int {
      return when {

        left.fuelPrice != null && left.fuelPrice!!.price > 0.0001 &&
            right.fuelPrice != null && right.fuelPrice!!.price > 0.0001 -> when {
          left.fuelPrice!!.price < right.fuelPrice!!.price -> -1
          left.fuelPrice!!.price > right.fuelPrice!!.price -> +1
          else -> when {
                    left.distance < right.distance -> -1
                    left.distance > right.distance -> +1
                    else -> 0
                  }
        }

        left.fuelPrice != null && left.fuelPrice!!.price > 0.0001 -> -1

        right.fuelPrice != null && right.fuelPrice!!.price > 0.0001 -> 1

        else -> when {
                  left.distance < right.distance -> -1
                  left.distance > right.distance -> +1
                  else -> 0
                }
      }
    }
  }

  var groupCode: UUID? = null

  var brand = Brand.NOT_DEFINED
    set(value) {
      // Any brand whose value matches no Brand entry is stored as _DEFAULT. Clearing cachedBrandId
      // makes brandId, and so equals and hashCode, follow the new brand.
      field = when {
        CoreHelper.any(Brand.values()) { it.value == value.value } -> value
        else -> Brand._DEFAULT
      }
      cachedBrandId = null
    }

  var countryCode: String? = null

  var phone: String? = null

  var isFreeway: Boolean = false

  var service: UInt = 0u

  var payment: UInt = 0u

  var openingHours: Map<String, OpeningHours>? = null
    set(value) {
      // Resetting the timestamp and the cache makes the next isClosed read rebuild from the new
      // hours.
      field = value
      closedCheckedAt = null
      closedCache = null
    }

  var fuelPrices: List<FuelPrice> = emptyList()
    set(value) {
      field = value
      // Zeroing the key makes the fuelPrice getter pick again from the new list on its next read,
      // as long as the vehicle's fuelTypeKey is nonzero.
      fuelTypeKey = 0
    }

  var note: GasStationNote? = null

  var extraDistance: Int = 0
  var extraTime: Int = 0

  var openingHoursLogs: MutableMap<String, ValueLog>? = null
  var valueLogs: MutableMap<String, ValueLog>? = null

  var encodedPolyline: String? = null
  var itineraryEncodedPolylines: Array<String?>? = null
  var itineraryDistances: Array<Int?>? = null
  var itineraryDurations: Array<Int?>? = null

  private var cachedFuelPrice: FuelPrice? = null
  /**
   * Holds the vehicle fuelTypeKey that cachedFuelPrice was chosen for.
   */
  private var fuelTypeKey: Long = 0

  override fun clone(): ItemPushPin? {
    // Fields are assigned through their setters, so the brand is checked again and the closed and
    // fuel caches of the copy start empty. Lists and maps are copied one level deep, and their
    // elements are shared with the original.
    return StationPushPin().also {
      it.id = id
      it.groupCode = groupCode
      it.name = name
      it.uniqueCode = uniqueCode
      it.location = location
      it.brand = brand
      it.address = address
      it.postcode = postcode
      it.city = city
      it.countryCode = countryCode
      it.phone = phone
      it.actionState = actionState
      it.fuelPrices = fuelPrices.toList()
      it.openingHours = openingHours?.toMap()
      it.isFreeway = isFreeway
      it.service = service
      it.payment = payment
      it.openingHoursLogs = openingHoursLogs?.toMutableMap()
      it.valueLogs = valueLogs?.toMutableMap()
      it.note = note
    }
  }

  /**
   * Returns true only when every opening-hours key reports closed, false when any key reports
   * something other than true, and null when there are no opening hours. For example, keys A=true
   * and B=false give true after A and false after B; in the other order, false stays false. The
   * result is recomputed when the helper reports more than 10 elapsed minutes.
   */
  val isClosed: Boolean? get() {
    if (closedCheckedAt != null) {
      if (Helper.getElapsedMinutes(closedCheckedAt!!, Date()) > 10)
        closedCache = null
    }

    if (closedCache == null) {
      closedState = null

      closedCache = HashMap()

      openingHours?.let {
        if (it.isNotEmpty()) {
          openingHours!!.forEach { (key, _) ->
            run {
              val code = EntityHelper.isClosed(openingHours!!, key)
              closedCache!![key] = code
              if (closedCache!![key] == true) closedState = closedState ?: true
              else closedState = false
            }
          }
        }
      }
      closedCheckedAt = Date()
    }
    return closedState
  }
  /**
   * When the station is closed overall or has no state, that result is returned. Otherwise the
   * answer for the given key comes from the cache filled by the isClosed getter.
   */
  fun isClosed(key: String): Boolean? {
      return if (isClosed == null || isClosed == true) isClosed
      else closedCache?.get(key)
  }
  private var closedCheckedAt: Date? = null
  private var closedCache: HashMap<String, Boolean?>? = null
  private var closedState: Boolean? = null

  /**
   * The parser must be positioned on START_OBJECT. For each field, the loop reads the name, moves
   * to the value and dispatches on the short key. Unknown keys are skipped together with any
   * nested content, and "as" adds to the existing actionState without clearing it.
   */
  override fun fromJson(parser: JsonParser) {
    var fieldName: String?
    if (parser.currentToken != JsonToken.START_OBJECT)
      throw JsonParseException(parser, "Unexpected token: " + parser.currentToken, parser.currentLocation)
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      fieldName = parser.currentName
      parser.nextToken()
      when (fieldName) {
        "a" -> address = getString(parser)
        "b" -> brand = getEnum(parser, Brand.NOT_DEFINED)
        "c" -> city = getString(parser)
        "f" -> isFreeway = getBoolean(parser)
        "g" -> groupCode = getUUID(parser)
        "i" -> id = getUUID(parser)
        "l" -> location = getLocation(parser)
        "n" -> note = getObject(parser, GasStationNote::class.java)
        "p" -> fuelPrices = getList(parser, FuelPrice::class.java)
        "s" -> service = getInt(parser).toUInt()
        "z" -> postcode = getString(parser)
        "as" -> actionState.addAll(PushPinAction.enumSet(parser.intValue))
        "cc" -> countryCode = getString(parser)
        "oh" -> openingHours = Utilities.getOpeningsHours(parser)
        "ol" -> openingHoursLogs = getHashMap(parser, ValueLog::class.java)
        "sn" -> name = getString(parser)
        "sp" -> payment = getInt(parser).toUInt()
        "uc" -> uniqueCode = getString(parser)
        "vl" -> valueLogs = getHashMap(parser, ValueLog::class.java)
        "tel" -> phone = getString(parser)
        else -> parseIgnoreRecursive(parser)
      }
    }
  }

  override fun hashCode(): Int {
    // Mixes the brand id into the inherited hash, which matches the extra brandId check in equals.
    return super.hashCode().xor(brandId.hashCode())
  }

  private var cachedBrandId: String? = null

  /**
   * Computed once from brand.toId() and kept until the brand setter clears it.
   */
  val brandId: String
    get() {
      if (cachedBrandId == null) cachedBrandId = brand.toId()
      return cachedBrandId!!
    }

  override fun equals(other: Any?): Boolean {
    // Because && short-circuits, the cast runs only after super.equals has returned true.
    return super.equals(other) &&
      CoreHelper.objectEquals(brandId,
        (other as StationPushPin).brandId)
  }

  override fun toJsonObject(): JSONObject {
    // Uses the same short keys that fromJson reads. Service and payment pass through toInt, so
    // values above Int.MAX_VALUE are written as negative numbers, and toUInt in fromJson restores
    // the same bits.
    val jsonObject = super.toJsonObject()

    putUUID(jsonObject, "g", groupCode)
    putString(jsonObject, "sn", name)
    putString(jsonObject, "cc", countryCode)
    putString(jsonObject, "tel", phone)
    putEnum(jsonObject, "b", brand)
    putList(jsonObject, "p", fuelPrices)
    Utilities.putOpeningHours(jsonObject, "oh", openingHours)
    putBoolean(jsonObject, "f", isFreeway)
    putInt(jsonObject, "s", service.toInt())
    putInt(jsonObject, "sp", payment.toInt())
    putObject(jsonObject, "n", note)
    putHashMap(jsonObject, "ol", openingHoursLogs)
    putHashMap(jsonObject, "vl", valueLogs)

    return jsonObject
  }

  val fuelPrice: FuelPrice?
    get() {
      // An empty list always gives null without touching the cache.
      if (fuelPrices.isEmpty()) return null

      val vehicle = ApplicationSettings.vehicle

      // A new choice is made only when the vehicle's fuelTypeKey differs from the key the cache
      // was built for.
      if (fuelTypeKey != vehicle.fuelTypeKey) {

        val currentLevel = if (cachedFuelPrice != null) cachedFuelPrice!!.level else FuelPrice.Level.NOT_DEFINED

        cachedFuelPrice = null

        val fuelTypes = vehicle.fuelTypes

        // When the vehicle's fuel type is the first entry of its fuelTypes, those types are tried
        // in order. For example, with [X, Y, Z], the first usable X price is taken, otherwise the
        // first usable Y price, then Z. Any other fuel type needs an exact match.
        if (vehicle.fuelType == fuelTypes.firstOrNull())
          // *ANY*
          for (fuelType in fuelTypes) {
            for (fuelPrice in fuelPrices)
              if (fuelPrice.fuelType == fuelType && fuelPrice.price > 0.0001) {
                cachedFuelPrice = fuelPrice
                break
              }
            if (cachedFuelPrice != null) break
          }
        else
          for (fuelPrice in fuelPrices)
            if (fuelPrice.fuelType == vehicle.fuelType && fuelPrice.price > 0.0001) {
              cachedFuelPrice = fuelPrice
              break
            }

        // The level of the previous choice is written into the newly chosen FuelPrice object,
        // which is an element of fuelPrices.
        cachedFuelPrice?.level = currentLevel

        // The key is recorded even when nothing matched, so the search is not repeated until the
        // vehicle key or the list changes.
        fuelTypeKey = vehicle.fuelTypeKey
      }

      return cachedFuelPrice
    }
}
