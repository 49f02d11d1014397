/*
 * Lists the services a station can offer and maps each one to a display code, an on/off drawable
 * and a label string. Each entry carries a distinct single-bit flag, so any mix of services can be
 * OR-ed into one Int and tested with a bitwise AND without one service masking another. The three
 * mapping methods are independent of one another and read nothing but the entry itself. Each of
 * them uses an exhaustive when with no else, so a new entry will not compile until it has a branch
 * in every one of them.
 */
package com.veltania.gasnow.entities

import com.veltania.gasnow.R

/**
 * Each flag equals 1 shl ordinal: FOOD_SHOP has ordinal 2 and flag 4, and FREE_AIR has ordinal 27
 * and flag 134217728. Bits 28 to 30 are still free in a signed Int, while 1 shl 31 would come out
 * negative.
 */
enum class Service(val flag: Int) {
    PAYMENT_TERMINAL(1),
    CASH_REGISTER(2),
    FOOD_SHOP(4),
    OTHER_SHOP(8),
    FOOD_TO_GO(16),
    RESTAURANT(32),
    BAR(64),
    DOMESTIC_GAS(128),
    AIR(256),
    CAR_WASH(512),
    MULTI_PROGRAM_CAR_WASH(1024),
    HIGH_PRESSURE_CAR_WASH(2048),
    TRUCK_TRACK(4096),
    RESTROOM(8192),
    SHOWER(16384),
    BABY_CHANGE(32768),
    CAMPERVAN_PARK(65536),
    DELIVERY_POINT(131072),
    LAMP_OIL(262144),
    DOMESTIC_FUEL(524288),
    CAR_RENTAL(1048576),
    CAR_SERVICE(2097152),
    LAUNDRY(4194304),
    AD_BLUE_PUMP(8388608),
    AD_BLUE_CAN(16777216),
    TRUCK_PARK(33554432),
    ELECTRIC_CHARGING(67108864),
    /**
     * The semicolon ends the entry list and is required before the enum can declare members.
     */
    FREE_AIR(134217728);

    /**
     * Builds a title-cased code from the constant name: MULTI_PROGRAM_CAR_WASH becomes
     * "multi_program_car_wash", is split into four words and is joined back as "Multi Program Car
     * Wash". The parameterless lowercase() is locale-invariant, so the result does not depend on
     * the device language.
     */
    fun toCode() = name.lowercase().split('_').joinToString(" ") { name ->
        name.replaceFirstChar { it.uppercaseChar() }
    }

    /**
     * Picks the coloured or greyed icon variant from isOn, with one branch per entry in each half,
     * for example AIR with true gives services_air_on.
     */
    fun toResourceId(isOn: Boolean): Int =
        if (isOn) {
            when (this) {
                PAYMENT_TERMINAL -> R.drawable.services_payment_terminal_on
                CASH_REGISTER -> R.drawable.services_cash_register_on
                FOOD_SHOP -> R.drawable.services_food_shop_on
                OTHER_SHOP -> R.drawable.services_other_shop_on
                FOOD_TO_GO -> R.drawable.services_food_to_go_on
                RESTAURANT -> R.drawable.services_restaurant_on
                BAR -> R.drawable.services_bar_on
                DOMESTIC_GAS -> R.drawable.services_domestic_gas_on
                AIR -> R.drawable.services_air_on
                CAR_WASH -> R.drawable.services_car_wash_on
                MULTI_PROGRAM_CAR_WASH -> R.drawable.services_multi_program_car_wash_on
                HIGH_PRESSURE_CAR_WASH -> R.drawable.services_high_pressure_car_wash_on
                TRUCK_TRACK -> R.drawable.services_truck_track_on
                RESTROOM -> R.drawable.services_restroom_on
                SHOWER -> R.drawable.services_shower_on
                BABY_CHANGE -> R.drawable.services_baby_change_on
                CAMPERVAN_PARK -> R.drawable.services_campervan_park_on
                DELIVERY_POINT -> R.drawable.services_delivery_point_on
                LAMP_OIL -> R.drawable.services_lamp_oil_on
                DOMESTIC_FUEL -> R.drawable.services_domestic_fuel_on
                CAR_RENTAL -> R.drawable.services_car_rental_on
                CAR_SERVICE -> R.drawable.services_car_service_on
                LAUNDRY -> R.drawable.services_laundry_on
                AD_BLUE_PUMP -> R.drawable.services_ad_blue_pump_on
                AD_BLUE_CAN -> R.drawable.services_ad_blue_can_on
                TRUCK_PARK -> R.drawable.services_truck_park_on
                ELECTRIC_CHARGING -> R.drawable.services_electric_charging_on
                FREE_AIR -> R.drawable.services_free_air_on
            }
        } else {
            // This branch mirrors the on mapping entry for entry, so both halves must be edited
            // together when an entry is added or renamed.
            when (this) {
                PAYMENT_TERMINAL -> R.drawable.services_payment_terminal_off
                CASH_REGISTER -> R.drawable.services_cash_register_off
                FOOD_SHOP -> R.drawable.services_food_shop_off
                OTHER_SHOP -> R.drawable.services_other_shop_off
                FOOD_TO_GO -> R.drawable.services_food_to_go_off
                RESTAURANT -> R.drawable.services_restaurant_off
                BAR -> R.drawable.services_bar_off
                DOMESTIC_GAS -> R.drawable.services_domestic_gas_off
                AIR -> R.drawable.services_air_off
                CAR_WASH -> R.drawable.services_car_wash_off
                MULTI_PROGRAM_CAR_WASH -> R.drawable.services_multi_program_car_wash_off
                HIGH_PRESSURE_CAR_WASH -> R.drawable.services_high_pressure_car_wash_off
                TRUCK_TRACK -> R.drawable.services_truck_track_off
                RESTROOM -> R.drawable.services_restroom_off
                SHOWER -> R.drawable.services_shower_off
                BABY_CHANGE -> R.drawable.services_baby_change_off
                CAMPERVAN_PARK -> R.drawable.services_campervan_park_off
                DELIVERY_POINT -> R.drawable.services_delivery_point_off
                LAMP_OIL -> R.drawable.services_lamp_oil_off
                DOMESTIC_FUEL -> R.drawable.services_domestic_fuel_off
                CAR_RENTAL -> R.drawable.services_car_rental_off
                CAR_SERVICE -> R.drawable.services_car_service_off
                LAUNDRY -> R.drawable.services_laundry_off
                AD_BLUE_PUMP -> R.drawable.services_ad_blue_pump_off
                AD_BLUE_CAN -> R.drawable.services_ad_blue_can_off
                TRUCK_PARK -> R.drawable.services_truck_park_off
                ELECTRIC_CHARGING -> R.drawable.services_electric_charging_off
                FREE_AIR -> R.drawable.services_free_air_off
            }
        }

    /**
     * Returns a string resource id rather than text, so the caller resolves it against the current
     * locale.
     */
    fun toStringId(): Int =
        when (this) {
            PAYMENT_TERMINAL -> R.string.payment_terminal
            CASH_REGISTER -> R.string.cash_register
            FOOD_SHOP -> R.string.food_shop
            OTHER_SHOP -> R.string.other_shop
            FOOD_TO_GO -> R.string.food_to_go
            RESTAURANT -> R.string.restaurant
            BAR -> R.string.bar
            DOMESTIC_GAS -> R.string.domestic_gas
            AIR -> R.string.air
            CAR_WASH -> R.string.car_wash
            MULTI_PROGRAM_CAR_WASH -> R.string.multi_program_car_wash
            HIGH_PRESSURE_CAR_WASH -> R.string.high_pressure_car_wash
            // Truck park shares the truck track label
            TRUCK_TRACK, TRUCK_PARK -> R.string.truck_track
            RESTROOM -> R.string.restroom
            SHOWER -> R.string.shower
            BABY_CHANGE -> R.string.baby_change
            CAMPERVAN_PARK -> R.string.campervan_park
            DELIVERY_POINT -> R.string.delivery_point
            LAMP_OIL -> R.string.lamp_oil
            DOMESTIC_FUEL -> R.string.domestic_fuel
            CAR_RENTAL -> R.string.car_rental
            CAR_SERVICE -> R.string.car_service
            LAUNDRY -> R.string.laundry
            AD_BLUE_PUMP -> R.string.ad_blue_pump
            AD_BLUE_CAN -> R.string.ad_blue_can
            ELECTRIC_CHARGING -> R.string.electric_charging
            FREE_AIR -> R.string.free_air
        }
}
