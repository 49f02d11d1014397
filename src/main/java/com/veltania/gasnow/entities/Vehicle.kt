/*
 * Describes a vehicle profile: body type, display name, accepted fuels, tank size, consumption,
 * brand ids and payment and service counters, with a JSON round trip. The secondary constructors
 * fill in defaults and read the display name through Helper.getContext(), so a context must be
 * available when they run. The preferred fuel is not a constructor parameter: its getter resolves
 * the stored value against fuelTypes on every read, falling back to the first accepted fuel and
 * then to B7. fuelTypeKey turns the preferred fuel and the accepted list into one number.
 */
package com.veltania.gasnow.entities

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.veltania.adnow.entities.EntityFromJson
import com.veltania.adnow.entities.EntityToJson
import com.veltania.adnow.utilities.Helper
import org.json.JSONObject
import java.util.Objects

class Vehicle(
        var type: VehicleType,
        var name: String,
        var fuelTypes: List<FuelType>,
        var tankLiters: UInt,
        var consumption: Double,
        var brandIds: Set<String>,
        var payments: UInt,
        var services: UInt
) : EntityFromJson, EntityToJson {

  companion object {

    /**
     * Default tank size used by the VehicleType constructor, converted with toUInt.
     */
    const val DEFAULT_TANK_LITERS = 40
  }

  // @formatter:off
  // fuelTypes.isEmpty() => { fuelType = FuelType.NOT_DEFINED => B7 }
  // fuelTypes.isNotEmpty() => (fuelTypes.contains(fuelType)) ? fuelType : fuelTypes.first()
  var fuelType: FuelType = FuelType.NOT_DEFINED
    get() = if (field != FuelType.NOT_DEFINED) (if (fuelTypes.contains(field)) field else fuelTypes.firstOrNull() ?: FuelType.B7)
            else (if (fuelTypes.isNotEmpty()) fuelTypes.first() else FuelType.B7)
  // @formatter:on

  constructor() : this(VehicleType.CAR)

  /**
   * Defaults are the localized name of the type, fuels B7 and B7_PLUS, a 40-liter tank, a
   * consumption of 7.5, no brands and zero counters.
   */
  constructor(vehicleType: VehicleType) : this(vehicleType, Helper.getContext().getString(vehicleType.toStringId()),
          arrayListOf(FuelType.B7, FuelType.B7_PLUS), DEFAULT_TANK_LITERS.toUInt(),
          7.5, HashSet(), 0u, 0u)

  /**
   * Builds the accepted fuel list from one fuel, and a null brandIds becomes an empty set.
   */
  internal constructor(fuelType: FuelType, tankCapacity: UInt, brandIds: Set<String>?) : this(VehicleType.CAR,
              Helper.getContext().getString(VehicleType.CAR.toStringId()),
              when (fuelType) {
                // The chosen fuel comes first because the fuelType getter falls back to the first
                // entry, so E10 gives [E10, E5, U98] and a preferred fuel of E10.
                FuelType.E10 -> listOf(FuelType.E10, FuelType.E5, FuelType.U98)
                FuelType.E5 -> listOf(FuelType.E5, FuelType.U98)
                FuelType.B7 -> listOf(FuelType.B7, FuelType.B7_PLUS)
                FuelType.B7_PLUS -> listOf(FuelType.B7_PLUS, FuelType.B7)
                else -> listOf(fuelType)
              },
          tankCapacity, 7.5, brandIds ?: setOf(), 0u, 0u)

  /**
   * The defaults copy fuelTypes and brandIds into new collections. fuelType is not passed on, so
   * the copy's preferred fuel starts unset and resolves to the first accepted fuel.
   */
  fun copy(type: VehicleType = this.type,
           name: String = this.name,
           fuelTypes: List<FuelType> = this.fuelTypes.toList(),
           tankLiters: UInt = this.tankLiters,
           consumption: Double = this.consumption,
           brandIds: Set<String> = this.brandIds.toSet(),
           payments: UInt = this.payments,
           services: UInt = this.services) =
          Vehicle(type, name, fuelTypes, tankLiters, consumption, brandIds, payments, services)

  /**
   * The two collections are compared through com.veltania.gasnow.utilities.equals, and the
   * preferred fuelType is not part of equality.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as Vehicle

    if (type != other.type) return false
    if (name != other.name) return false
    if (!com.veltania.gasnow.utilities.equals(fuelTypes, other.fuelTypes)) return false
    if (tankLiters != other.tankLiters) return false
    if (consumption != other.consumption) return false
    if (!com.veltania.gasnow.utilities.equals(brandIds, other.brandIds)) return false
    if (payments != other.payments) return false
    if (services != other.services) return false

    return true
  }

  override fun hashCode() =
          Objects.hash(type, name, fuelTypes, tankLiters, consumption, brandIds, payments, services)

  /**
   * Keys may come in any order: even if "fuelType" comes before "fuelTypes", the getter resolves
   * it against the final list when it is read.
   */
  override fun fromJson(parser: JsonParser) {

    if (parser.currentToken == JsonToken.START_OBJECT) {
      while (parser.nextToken() != JsonToken.END_OBJECT) {

        val fieldName = parser.currentName
        parser.nextToken()

        when (fieldName) {
          "vehicleType" -> type = Helper.getEnum(parser, VehicleType.NOT_DEFINED)
          "name" -> name = Helper.getString(parser)
          "fuelTypes" -> fuelTypes = Helper.getEnumList(parser, FuelType.NOT_DEFINED)
          "fuelType" -> fuelType = Helper.getEnum(parser, FuelType.NOT_DEFINED)
          "tankLiters" -> tankLiters = Helper.getInt(parser).toUInt()
          "consumption" -> consumption = Helper.getDouble(parser)
          "brandIds" -> brandIds = Helper.getStringSet(parser)
          "payments" -> payments = Helper.getInt(parser).toUInt()
          "services" -> services = Helper.getInt(parser).toUInt()
          else -> {
            Helper.parseIgnoreRecursive(parser)
          }
        }
      }
    } else throw JsonParseException(parser, "Unexpected token: ${parser.currentToken}", parser.currentLocation)
  }

  /**
   * Multiplies the resolved fuelType value by 100000 and adds 2 to the power of each accepted
   * fuel's value. With a fuelType value of 3 and accepted values 3 and 4, the result is 300000 + 8
   * + 16 = 300024. A duplicate entry is added twice.
   */
  val fuelTypeKey: Long
    get() {
      var result = fuelType.value * 100000L
      // Math.pow works on doubles, but powers of two convert to Long exactly.
      fuelTypes.forEach { result += Math.pow(2.0, it.value.toDouble()).toLong() }
      return result
    }

  /**
   * Writes the resolved fuelType from the getter, so an unset or unaccepted preference is saved as
   * the fallback fuel.
   */
  override fun toJsonObject() = JSONObject().apply {
    // @formatter:off
    Helper.putEnum(this, "vehicleType", type)
    Helper.putString(this, "name", name)
    Helper.putEnumList(this, "fuelTypes", fuelTypes)
    Helper.putEnum(this, "fuelType", fuelType)
    Helper.putInt(this, "tankLiters", tankLiters.toInt())
    Helper.putDouble(this, "consumption", consumption)
    Helper.putStringSet(this, "brandIds", brandIds)
    Helper.putInt(this, "payments", payments.toInt())
    Helper.putInt(this, "services", services.toInt())
    // @formatter:on
  }
}
