/*
 * Lists vehicle body types as an EnumValue whose numeric value is the constant's ordinal, and maps
 * each type to a drawable and a string resource. Because getValue returns the ordinal, reordering
 * or inserting constants changes the number tied to every later constant. NOT_DEFINED has no
 * dedicated resources and falls to the undefined entries.
 */
package com.veltania.gasnow.entities

import com.veltania.adnow.entities.EnumValue
import com.veltania.gasnow.R

enum class VehicleType : EnumValue<VehicleType> {
  NOT_DEFINED,
  CAR,
  SALOON,
  SPORTS_CAR,
  CONVERTIBLE,
  SUV,
  JEEP,
  CAMPING_CAR,
  VAN,
  TRUCK,
  BUS,
  SCOOTER,
  MOTO;

  override fun getValues() = values()

  /**
   * Ordinals run from NOT_DEFINED = 0 and CAR = 1 to MOTO = 12.
   */
  override fun getValue(): Int = this.ordinal

  /**
   * Only NOT_DEFINED reaches the else branch, which gives R.drawable.undefined.
   */
  fun toResourceId(): Int =
          when (this) {
            CAR -> R.drawable.vehicles_car
            SALOON -> R.drawable.vehicles_saloon
            SPORTS_CAR -> R.drawable.vehicles_sports_car
            CONVERTIBLE -> R.drawable.vehicles_convertible
            SUV -> R.drawable.vehicles_suv
            JEEP -> R.drawable.vehicles_jeep
            CAMPING_CAR -> R.drawable.vehicles_camping_car
            VAN -> R.drawable.vehicles_van
            TRUCK -> R.drawable.vehicles_truck
            BUS -> R.drawable.vehicles_bus
            SCOOTER -> R.drawable.vehicles_scooter
            MOTO -> R.drawable.vehicles_moto
            else -> R.drawable.undefined
          }

  /**
   * The Vehicle constructors use this to look up the localized default name, and NOT_DEFINED
   * yields R.string.undefined.
   */
  fun toStringId(): Int =
          when (this) {
            CAR -> R.string.car
            SALOON -> R.string.saloon
            SPORTS_CAR -> R.string.sports_car
            CONVERTIBLE -> R.string.convertible
            SUV -> R.string.suv
            JEEP -> R.string.jeep
            CAMPING_CAR -> R.string.camping_car
            VAN -> R.string.van
            TRUCK -> R.string.truck
            BUS -> R.string.bus
            SCOOTER -> R.string.scooter
            MOTO -> R.string.moto
            else -> R.string.undefined

          }
}
