package com.lorveria

import android.content.Context
import android.location.Location
import com.lorveria.geodata.model.GeoPoint
import com.lorveria.geodata.model.SPTVisit.SPTVisitFilter

/**
 * Records home and work visits.
 */
object VisitRecorder {
  /**
   * Method to save home visit.
   *
   * @param context context of the application
   * @param location location
   */
  @JvmStatic
  fun recordHomeVisit(context: Context, location: Location) {
    addVisit(context, location, SPTVisitFilter.Home)
  }

  /**
   * Method to save work visit.
   *
   * @param context context of the application
   * @param location location
   */
  @JvmStatic
  fun recordWorkVisit(context: Context, location: Location) {
    addVisit(context, location, SPTVisitFilter.Work)
  }

  /**
   * Method to add visit.
   *
   * @param context context of the application
   * @param location location
   * @param visitType type of the visit
   */
  private fun addVisit(context: Context, location: Location, visitType: SPTVisitFilter) {
    val sdk = ProximityManager.getInstance(context)
    val latitude = location.latitude
    val longitude = location.longitude
    // Only latitude and longitude are copied into the GeoPoint; accuracy, time and other Location
    // fields are dropped.
    val geoPoint = GeoPoint()
    geoPoint.longitude = longitude
    geoPoint.latitude = latitude
    // The visit is stored in the geo data store, tagged Home or Work by the filter passed in.
    sdk.mGeoDataManager.geoDataStore.addVisit(context, visitType, geoPoint)
  }
}
