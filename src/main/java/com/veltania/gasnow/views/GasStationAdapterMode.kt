/*
 * Four named modes: swipe and list, each with an itinerary variant.
 */
package com.veltania.gasnow.views

enum class GasStationAdapterMode {
    SWIPE
    , LIST
    , ITINERARY_SWIPE
    , ITINERARY_LIST
}
