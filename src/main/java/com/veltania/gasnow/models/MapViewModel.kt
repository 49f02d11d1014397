/*
 * Holds the map screen's data across configuration changes and drives what the map shows. A search
 * starts from the device's first fix, a chosen position or an itinerary, and each new search
 * cancels the one before it. On completion it refreshes the station and favourite lists and calls
 * updatePushPins, which sets each pin's state and price level, orders the carousel and rebuilds
 * the map pins for processClustering to group by screen distance. The map activity observes the
 * LiveData fields and reports camera changes through processMapOperations. regionPending carries a
 * request to fit the camera from the call that made it to the next search result.
 */
package com.veltania.gasnow.models

import android.location.Location
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds
import com.veltania.core.entities.AutoCompletePlace
import com.veltania.core.entities.ClusterPushPin
import com.veltania.core.entities.MapOperation
import com.veltania.core.entities.MessageInfo
import com.veltania.core.entities.PushPinState
import com.veltania.core.utilities.CoreHelper
import com.veltania.core.utilities.PushPinAnimationTimer
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.FuelPrice
import com.veltania.gasnow.entities.SearchOperation
import com.veltania.gasnow.entities.StationPushPin
import com.veltania.gasnow.requests.StationRequest
import com.veltania.gasnow.utilities.ObservableArrayListEx
import com.veltania.gasnow.utilities.PolylineUtility
import com.veltania.gasnow.utilities.SingleLiveData
import com.veltania.gasnow.utilities.Utilities
import com.veltania.gasnow.utilities.toLatLng
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.EnumSet
import java.util.UUID
import kotlin.math.hypot

/**
 * The map screen's state: the stations of the last search, which of them match the vehicle's
 * filters, their price levels, the carousel order, and the pins and clusters on the map. Searches
 * run StationRequest off the main thread; every LiveData and pin state is changed on the main
 * thread.
 */
class MapViewModel : ViewModel() {
    companion object {
        private val TAG: String = MapViewModel::class.java.simpleName
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Dispatchers.Main makes
     * every launched block set LiveData on the main thread; onCleared cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Only the latest search is kept: search() cancels the previous job, so a slower earlier reply
     * cannot overwrite a newer one.
     */
    private var searchJob: Job? = null
    private val pushPinAnimationTimer = PushPinAnimationTimer()

    private var googleMap: GoogleMap? = null
    private var searchLocation: Location? = null
    /**
     * The radius reported by the last search, 0 until one completes; updateRefresh treats 0 as no
     * known area.
     */
    private var coveredRadiusInMeters = 0
    /**
     * Set by the first fix, setPosition and setItinerary, and consumed by onSearchCompleted to fit
     * the camera once on the next result.
     */
    private var regionPending = false
    /**
     * Together these let initializeSettings run once without a location and once more when a
     * location arrives.
     */
    private var settingsStarted = false
    private var settingsLocated = false

    /** Every station of the last search (the list fragment keeps this list). */
    val pushPins = ArrayList<StationPushPin>()
    /** The stations of pushPins that are favourites (the list fragment keeps this list). */
    val favoritePushPins: MutableList<StationPushPin> = ArrayList()
    /** Station pins on the map; MapActivity makes a marker widget for each one added. */
    val mapPushPins = ObservableArrayListEx<StationPushPin>()
    /** Cluster pins on the map; MapActivity makes a marker widget for each one added. */
    val mapClusterPushPins = ObservableArrayListEx<ClusterPushPin>()

    val isLoading = MutableLiveData(false)
    val isRefresh = MutableLiveData(false)
    val isInitialized = MutableLiveData<Boolean>()
    val messageInfo = SingleLiveData<MessageInfo>()
    val regionBounds = MutableLiveData<LatLngBounds?>()
    val sortedPushPins = MutableLiveData<List<StationPushPin>>()
    val segmentPolylines = MutableLiveData<ArrayList<PolylineUtility.SegmentList>?>()
    val positionLocation = MutableLiveData<Location?>()
    val itineraryLocations = MutableLiveData<List<Location>?>()

    /** The device location; the first fix starts the settings initialization and the first search. */
    var currentLocation: Location? = null
        set(value) {
            // This is true whenever the location goes from null to a value, which also happens if
            // it is set back to null and later gets a fix again.
            val first = field == null
            field = value
            if (first && value != null) {
                initializeSettings()
                regionPending = true
                search(value)
            }
        }

    /** The station shown by the carousel: never clustered, and the target of a REGION operation. */
    var scrollPushPin: StationPushPin? = null
    var editPushPin: StationPushPin? = null
    /** Polylines drawn once the camera is idle. */
    var mapPolylines: ArrayList<PolylineUtility.SegmentList>? = null
    /**
     * The itinerary's route, set when a search returns one and cleared by setItinerary.
     */
    var mapItineraryPolylines: ArrayList<PolylineUtility.SegmentList>? = null

    /**
     * Downloads the configuration (ApplicationSettings.initialize, which first hands the location to
     * AnalyticsManager) and then sets isInitialized once. It runs again only to hand on a first
     * location when the earlier run had none.
     */
    fun initializeSettings() {
        val location = currentLocation
        // For example, a first call with no location starts the download with null, a later call
        // after a fix runs again with the fix, and any call after that returns at once.
        if (settingsStarted && (settingsLocated || location == null)) return
        settingsStarted = true
        settingsLocated = location != null

        ApplicationSettings.initialize(location, object : ApplicationSettings.InitializationListener {
            override fun onInitialized(exception: Exception?) {
                if (exception != null) Log.w(TAG, "Settings initialization failed", exception)
                // The result is moved onto the main thread through the scope; only the first
                // outcome is kept, true on success and false on failure.
                scope.launch { if (isInitialized.value == null) isInitialized.value = exception == null }
            }
        })
    }

    fun setMap(map: GoogleMap) {
        googleMap = map
        // Clustering needs the map's projection, so pins found before the map was ready are drawn
        // now.
        if (pushPins.isNotEmpty()) updatePushPins()
    }

    fun getPushPinById(id: UUID): StationPushPin? = pushPins.firstOrNull { it.id == id }

    fun setPosition(place: AutoCompletePlace?) {
        positionLocation.value = place?.location
        // A new position drops the carousel's station and asks the next result to fit the camera;
        // with no place, the search falls back to the device location, then to the last search
        // location.
        scrollPushPin = null
        regionPending = true
        (place?.location ?: currentLocation ?: searchLocation)?.let { search(it) }
    }

    /** A place without a location (the "current position" entry) stands for the device location. */
    fun setItinerary(places: List<AutoCompletePlace>?) {
        // A place without a location is dropped when there is no device fix either, and fewer than
        // two points mean no itinerary; for example, a place plus the current-position entry with
        // no fix gives one point and clears the itinerary.
        val locations = places?.mapNotNull { it.location ?: currentLocation }?.takeIf { it.size >= 2 }
        itineraryLocations.value = locations
        mapItineraryPolylines = null
        scrollPushPin = null
        regionPending = true
        (locations?.first() ?: positionLocation.value ?: currentLocation ?: searchLocation)?.let { search(it) }
    }

    /**
     * Searches around the location, or along the itinerary when one is set; distances are measured
     * from the chosen position, else from the device.
     */
    fun search(location: Location) {
        searchLocation = location
        val searchOperation = SearchOperation(location)
        val itinerary = itineraryLocations.value
        // An itinerary search sends the encoded route instead of a position.
        if (itinerary != null) searchOperation.encodedPolyline = PolylineUtility.encode(itinerary)
        else searchOperation.positionLocation = positionLocation.value ?: currentLocation

        isLoading.value = true
        isRefresh.value = false
        searchJob?.cancel()
        searchJob = scope.launch {
            try {
                val stations = StationRequest.query(searchOperation)
                // A null reply counts as no stations.
                onSearchCompleted(searchOperation, stations ?: emptyList())
            } catch (ex: CancellationException) {
                // Cancellation is rethrown, so a replaced search ends without a message; isLoading
                // is left to the newer search, which has already set it.
                throw ex
            } catch (ex: Exception) {
                Log.v(TAG, "Search failed", ex)
                searchOperation.exception = ex
                // A failure shows a message and leaves the previous pins in place.
                messageInfo.value = MessageInfo(ex)
            }
            isLoading.value = false
        }
    }

    /** Redraws the pins of the last search with the current filters, vehicle and clustering. */
    fun refreshMap() = updatePushPins()

    fun addPushPin(pushPin: StationPushPin) {
        // Duplicates, by the pins' equality, are ignored.
        if (!pushPins.contains(pushPin)) pushPins.add(pushPin)
    }

    fun removePushPin(pushPin: StationPushPin) {
        pushPins.remove(pushPin)
        favoritePushPins.remove(pushPin)
        // The carousel station is cleared if it was the one removed, so clustering and regions no
        // longer single it out.
        if (scrollPushPin == pushPin) scrollPushPin = null
    }

    /** The pin being placed stays among the results of later searches and is never clustered. */
    @JvmName("editPushPin")
    fun setEditPushPin(pushPin: StationPushPin?) {
        editPushPin = pushPin
    }

    fun animatePolylines(pushPin: StationPushPin) {
        segmentPolylines.value = getPolylines(pushPin)
    }

    fun processMapOperations(operations: EnumSet<MapOperation>) {
        // Refresh is checked again only along with clustering, since both depend on where the
        // camera now is.
        if (operations.contains(MapOperation.REGION)) processRegion()
        if (operations.contains(MapOperation.CLUSTERING)) {
            processClustering()
            updateRefresh()
        }
    }

    override fun onCleared() {
        scope.cancel()
    }

    private fun onSearchCompleted(searchOperation: SearchOperation, stations: List<StationPushPin>) {
        // Favourites the server no longer knows are dropped
        val invalidIndexes = searchOperation.invalidFavoriteIndexes
        val sentFavorites = searchOperation.favorites
        if (!invalidIndexes.isNullOrEmpty() && sentFavorites != null) {
            // The server returns indexes into the favourites that were sent; for example, sent [A,
            // B, C] with invalid [1] removes B, and indexes out of range are skipped.
            val invalid = invalidIndexes.mapNotNull { sentFavorites.getOrNull(it) }
            ApplicationSettings.favorites = ApplicationSettings.favorites.filterNot { it in invalid }.toMutableList()
        }

        coveredRadiusInMeters = searchOperation.coveredRadiusInMeters

        // The search returns new pin objects, so the carousel's station is found again by id and
        // becomes null if the new result lacks it.
        val scrollId = scrollPushPin?.id
        pushPins.clear()
        pushPins.addAll(stations)
        // The pin being placed is kept even when the search did not return it.
        editPushPin?.let { if (!pushPins.contains(it)) pushPins.add(it) }
        scrollPushPin = scrollId?.let { getPushPinById(it) }

        val favoriteIds = ApplicationSettings.favoriteIds
        favoritePushPins.clear()
        // A station counts as a favourite when its group code, or else its id, is among the stored
        // favourite ids.
        favoritePushPins.addAll(pushPins.filter { (it.groupCode ?: it.id) in favoriteIds })

        updatePushPins()

        // The itinerary's route, drawn when the camera has moved to it
        val itineraryPolylines = searchOperation.itineraryEncodedPolylines
        if (itineraryPolylines != null) {
            // A leg without a reported distance gets 0.
            val distances = Array(itineraryPolylines.size) { searchOperation.itineraryDistances?.getOrNull(it) ?: 0 }
            val polylineUtility = PolylineUtility(itineraryPolylines, distances, true)
            mapItineraryPolylines = polylineUtility.segmentPolylines
            // The route's bounds replace the usual region, so the pending request is consumed
            // here.
            regionPending = false
            regionBounds.value = polylineUtility.regionBounds
        } else if (regionPending) {
            regionPending = false
            processRegion()
        }
    }

    /**
     * Filter states and price levels of every station, the carousel order, and the map pins made
     * again (pins new on the map appear one after the other).
     */
    private fun updatePushPins() {
        val filteredPushPins = ArrayList<StationPushPin>()
        val states = HashMap<StationPushPin, EnumSet<PushPinState>>()
        for (pushPin in pushPins) {
            val (filtered, unknown) = Utilities.isFiltered(pushPin)
            // Every pin is VISIBLE, plus FILTERED when isFiltered says so and MINIMIZED otherwise;
            // only FILTERED pins reach the carousel and the price levels.
            val state = EnumSet.of(PushPinState.VISIBLE)
            if (filtered) {
                state.add(PushPinState.FILTERED)
                filteredPushPins.add(pushPin)
            } else {
                state.add(PushPinState.MINIMIZED)
            }
            if (unknown) state.add(PushPinState.UNKNOWN)
            states[pushPin] = state
            // Levels are reset first, so pins left out of the calculation below keep no level from
            // an earlier run.
            pushPin.fuelPrice?.level = FuelPrice.Level.NOT_DEFINED
        }

        // Price levels: thirds of the span between the cheapest and the dearest shown price
        val fuelPrices = filteredPushPins.mapNotNull { it.fuelPrice }.filter { it.price > 0.0001 }
        if (fuelPrices.isNotEmpty()) {
            val min = fuelPrices.minOf { it.price }
            val max = fuelPrices.maxOf { it.price }
            // For example, a min of 1.50 and a max of 1.80 give a third of 0.10: up to 1.60 is
            // LOW, from 1.70 is HIGH, and anything between is MEDIUM; when all prices are equal
            // the third is 0 and every price is LOW.
            val third = (max - min) / 3
            fuelPrices.forEach {
                it.level = when {
                    it.price <= min + third -> FuelPrice.Level.LOW
                    it.price >= max - third -> FuelPrice.Level.HIGH
                    else -> FuelPrice.Level.MEDIUM
                }
            }
        }

        // The carousel is ordered by distance or by price, following the swipe setting.
        sortedPushPins.value = filteredPushPins.sortedWith(
            if (ApplicationSettings.isSwipeModeClosest) StationPushPin.DistanceComparator()
            else StationPushPin.PriceComparator())

        // Marker widgets read the states when they are made, so every pin is put on the map again
        val shown = HashSet<StationPushPin>(mapPushPins)
        excludeClusters(mapClusterPushPins.toList())
        for (pushPin in mapPushPins.toList()) {
            // The state set is assigned back rather than only changed, so the property's setter
            // runs before the pin leaves the list.
            pushPin.state = pushPin.state.also { it.add(PushPinState.EXCLUDED) }
            mapPushPins.remove(pushPin)
        }
        val lockedPushPins = ArrayList<StationPushPin>()
        for (pushPin in pushPins) {
            // A pin without a location is never put on the map.
            if (pushPin.location == null) continue
            // Every pin in pushPins got a state in the first loop, so this lookup cannot miss.
            val state = states[pushPin]!!
            if (!shown.contains(pushPin)) {
                // New pins start LOCKED and go to the animation timer after clustering, so they
                // appear one after the other.
                state.add(PushPinState.LOCKED)
                lockedPushPins.add(pushPin)
            }
            pushPin.state = state
            mapPushPins.add(pushPin)
        }

        processClustering()
        if (lockedPushPins.isNotEmpty()) pushPinAnimationTimer.execute(lockedPushPins)
    }

    /**
     * Groups the map pins whose markers would overlap on screen (closer than a station pin) into
     * clusters; the carousel's and the edited pins stay alone.
     */
    private fun processClustering() {
        // Without a map there is no projection, so states and clusters stay as they were.
        val map = googleMap ?: return
        val projection = map.projection
        val threshold = CoreHelper.getDimension(R.dimen.push_pin)

        val clusters = ArrayList<ClusterPushPin>()
        // false sorts before true, so FILTERED pins come first, cheapest first; each cluster's
        // origin is therefore the first pin that reaches it.
        val ordered = mapPushPins.sortedWith(compareBy<StationPushPin> { !it.state.contains(PushPinState.FILTERED) }
            .then(StationPushPin.PriceComparator()))
        for (pushPin in ordered) {
            val point = projection.toScreenLocation(pushPin.location.toLatLng())
            pushPin.mapPoint = point
            // Each pin joins the first cluster whose origin lies closer on screen than one pin
            // size; for example, with a 40 px threshold, an origin at (100,100) and a pin at
            // (120,130) are 36 px apart, so the pin joins. The carousel's pin and the edited pin
            // never join a cluster and never take in others.
            val cluster = if (pushPin == scrollPushPin || pushPin == editPushPin) null
                else clusters.firstOrNull { c ->
                    val origin = c.mapPoint!!
                    c.origin != scrollPushPin && c.origin != editPushPin &&
                        hypot((origin.x - point.x).toDouble(), (origin.y - point.y).toDouble()) < threshold
                }
            if (cluster != null) cluster.add(pushPin)
            else clusters.add(ClusterPushPin(pushPin).also { it.mapPoint = point })
        }

        val newClusters = ArrayList<ClusterPushPin>()
        for (cluster in clusters) {
            // A one-pin group is not a cluster: its pin is shown alone and loses CLUSTERED.
            val clustered = cluster.size() > 1
            if (clustered) {
                // The pin with the smallest distance stands for the cluster.
                cluster.closestPushPin = cluster.pushPins.minByOrNull { it.distance }
                newClusters.add(cluster)
            }
            for (pushPin in cluster.pushPins) {
                val state = pushPin.state
                if (clustered) state.add(PushPinState.CLUSTERED) else state.remove(PushPinState.CLUSTERED)
                pushPin.state = state
            }
        }

        // Clusters already shown are kept, the others are replaced
        excludeClusters(mapClusterPushPins.filter { it !in newClusters })
        for (cluster in newClusters) {
            // If an equal cluster is already on the map, its marker stays.
            if (mapClusterPushPins.contains(cluster)) continue
            mapClusterPushPins.add(cluster)
            cluster.state = EnumSet.of(PushPinState.VISIBLE)
        }
    }

    private fun excludeClusters(clusters: List<ClusterPushPin>) {
        for (cluster in clusters) {
            // As with pins, the state is assigned back, so the setter sees EXCLUDED before the
            // cluster is removed.
            cluster.state = cluster.state.also { it.add(PushPinState.EXCLUDED) }
            mapClusterPushPins.remove(cluster)
        }
    }

    /**
     * Region of the origin (position or device) with the carousel's station and its route, or with
     * every shown station.
     */
    private fun processRegion() {
        val builder = LatLngBounds.Builder()
        var count = 0
        (positionLocation.value ?: currentLocation)?.let { builder.include(it.toLatLng()); count++ }
        val scroll = scrollPushPin
        val targets = if (scroll != null) listOf(scroll) else sortedPushPins.value ?: emptyList()
        targets.forEach { builder.include(it.location.toLatLng()); count++ }
        // With fewer than two points, for example only the origin and no shown station, the camera
        // is left alone.
        if (count < 2) return
        // The carousel station's route is drawn; with no station, earlier polylines are cleared.
        mapPolylines = scroll?.let { getPolylines(it) }
        regionBounds.value = builder.build()
    }

    /** The refresh button shows while the camera is outside the area of the last radius search. */
    private fun updateRefresh() {
        val target = googleMap?.cameraPosition?.target ?: return
        val location = searchLocation ?: return
        // Itinerary searches, and searches with no reported radius, never offer a refresh; for
        // example, with a 5,000 m radius, a camera 6 km from the search location shows the button.
        val refresh = itineraryLocations.value == null && coveredRadiusInMeters > 0 &&
            CoreHelper.getLocation(target).distanceTo(location) > coveredRadiusInMeters
        // The value is set only when it changes, so observers are not told the same value again.
        if (isRefresh.value != refresh) isRefresh.value = refresh
    }

    private fun getPolylines(pushPin: StationPushPin): ArrayList<PolylineUtility.SegmentList>? {
        val itineraryPolylines = pushPin.itineraryEncodedPolylines
        if (itineraryPolylines != null) {
            // Missing legs are skipped, and missing distances count as 0.
            val encoded = itineraryPolylines.filterNotNull().toTypedArray()
            val distances = Array(encoded.size) { pushPin.itineraryDistances?.getOrNull(it) ?: 0 }
            return PolylineUtility(encoded, distances, false).segmentPolylines
        }
        // A station with neither kind of route has no polylines.
        val encodedPolyline = pushPin.encodedPolyline ?: return null
        return PolylineUtility(arrayOf(encodedPolyline), arrayOf(pushPin.distance), false).segmentPolylines
    }
}
