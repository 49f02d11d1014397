/*
 * Holds one search's input location and its results: any exception, resolved position, country
 * code, polylines with itinerary distances and durations, covered radius, favorites and invalid
 * favorite indexes.
 */
package com.veltania.gasnow.entities

import android.location.Location

class SearchOperation(var location: Location) {
    var exception: Exception? = null
    var positionLocation: Location? = null
    var countryCode: String? = null
    var encodedPolyline: String? = null
    var itineraryEncodedPolylines: Array<String>? = null
    var itineraryDistances: Array<Int?>? = null
    var itineraryDurations: Array<Int?>? = null
    var coveredRadiusInMeters: Int = 0

    var favorites: List<Favorite>? = null

    var invalidFavoriteIndexes : Array<Int>? = null
}
