package com.veltania.gasnow.activities

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.veltania.adnow.AnalyticsManager
import com.veltania.adnow.AnalyticsSettings
import com.veltania.adnow.utilities.Helper
import com.veltania.adnow.utilities.LocationManagerEx
import com.veltania.core.entities.ApplicationUpdateState
import com.veltania.core.entities.AutoCompletePlace
import com.veltania.core.entities.ClusterPushPin
import com.veltania.core.entities.IconType
import com.veltania.core.entities.MapOperation
import com.veltania.core.entities.MessageInfo
import com.veltania.core.utilities.CoreHelper
import com.veltania.core.utilities.MessageManager
import com.veltania.core.utilities.PurchaseManager
import com.veltania.core.utilities.RateReminder
import com.veltania.core.widgets.ClusterMarkerWidget
import com.veltania.core.widgets.MarkerWidget
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.FuelPrice
import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.entities.GasStationNote
import com.veltania.gasnow.entities.StationPushPin
import com.veltania.gasnow.entities.ValueLog
import com.veltania.gasnow.entities.ValueType
import com.veltania.gasnow.fragments.FilterFragment
import com.veltania.gasnow.fragments.ListFragment
import com.veltania.gasnow.fragments.OptionsFragment
import com.veltania.gasnow.fragments.StationFragment
import com.veltania.gasnow.fragments.SwipeFragment
import com.veltania.gasnow.models.MapViewModel
import com.veltania.gasnow.utilities.ActivityAnalytics
import com.veltania.gasnow.utilities.AdManager
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.ObservableArrayListEx
import com.veltania.gasnow.utilities.PolylineAnimationTimer
import com.veltania.gasnow.utilities.PrivacyManager
import com.veltania.gasnow.utilities.SoftKeyboardManager
import com.veltania.gasnow.utilities.Utilities
import com.veltania.gasnow.utilities.activity
import com.veltania.gasnow.utilities.toLatLng
import com.veltania.gasnow.views.GpsView
import com.veltania.gasnow.views.InfiniteScrollView
import com.veltania.gasnow.views.LocationView
import com.veltania.gasnow.views.MessageView
import com.veltania.gasnow.views.RateView
import com.veltania.gasnow.views.RefreshView
import com.veltania.gasnow.views.RemoveAdView
import com.veltania.gasnow.views.TopLayout
import com.veltania.gasnow.views.WaitView
import com.veltania.gasnow.widgets.StationClusterMarkerWidget
import com.veltania.gasnow.widgets.StationMarkerWidget
import java.util.ArrayList
import java.util.EnumSet
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max

class MapActivity : AppCompatActivity(), ActivityAnalytics, OnMapReadyCallback {
    companion object {
        private val TAG: String = MapActivity::class.java.simpleName
    }

    /**
     * Drives the compass button icon. OFF hides the button; TRACKING_ON makes updateLocation
     * follow the position with bearing.
     */
    enum class CompassMode() {
        OFF,
        CENTER_POSITION,
        TRACKING_OFF,
        TRACKING_ON;

        /**
         * Example: TRACKING_OFF gives "Tracking Off" and CENTER_POSITION gives "Center Position";
         * the result is sent as the COMPASS_MODE event value.
         */
        fun toCode(): String {
            // Space separated words of the enum name
            return name.lowercase().split('_').joinToString(" ") { word ->
                word.replaceFirstChar { it.uppercaseChar() }
            }
        }
    }

    /**
     * Set by the consent and background-location choices of the remove-ad dialog, so initTracking
     * reopens the dialog after those flows.
     */
    private var removeAdRequested = false

    private var gpsView: GpsView? = null
    private var waitingForLocation = false
    internal var refreshing = false

    lateinit var locationManager: LocationManagerEx
        private set
    override lateinit var analytics: Analytics

    internal lateinit var map: GoogleMap // Google map reference
    private lateinit var drawerLayout: DrawerLayout // Drawer layout reference
    private lateinit var viewLayout: FrameLayout // View layout reference
    private lateinit var mapLayout: FrameLayout // Map layout reference
    internal lateinit var menuButton: ImageButton // Menu button reference
    internal lateinit var topLayout: TopLayout // Top layout reference
    internal lateinit var bottomLayout: ViewGroup // Bottom layout reference

    private lateinit var mapFragment: SupportMapFragment // Map Fragment reference
    private lateinit var swipeFragment: SwipeFragment // Station carousel fragment reference
    private lateinit var filterFragment: FilterFragment // Filter fragment reference
    private lateinit var listFragment: ListFragment // List fragment reference
    private lateinit var optionsFragment: OptionsFragment // Options fragment reference

    private lateinit var compassButton: ImageButton // Compass button reference
    private val imageButtons = ArrayList<ImageButton>() // List of image buttons for fuel menu

    /**
     * Stops setupViews from running from ad callbacks or the timeout while the activity is
     * stopped.
     */
    private var stopped: Boolean = false // Flag indicating that OnStop event has been called

    private lateinit var polylineAnimationTimer: PolylineAnimationTimer // Polyline animation object

    private var positionMarker: Marker? = null // Position marker watch reference
    private var itineraryMarkers: ArrayList<Marker>? = null // Itinerary markers reference list
    internal val mapViewModel: MapViewModel by lazy{ ViewModelProvider(this).get(MapViewModel::class.java) }

    /**
     * Lazy because viewLayout is assigned only after setContentView in onCreate.
     */
    private val waitView: WaitView by lazy { WaitView(viewLayout, true) }
    /**
     * Marker widgets keyed by pin id; the list callbacks in setupViews add and remove entries.
     */
    private val stationMarkers = HashMap<UUID, MarkerWidget>()
    private val clusterMarkers = HashMap<UUID, ClusterMarkerWidget>()

    private val softKeyboardManager = SoftKeyboardManager(this)

    private var compassMode = CompassMode.OFF

    /**
     * Starts at 0,0. updateLocation reads 0,0 as "no previous fix" when deciding whether a bearing
     * can be computed.
     */
    private var lastLocation = Location("")

    /**
     * Lazy because mapLayout is assigned in setupViews. Tapping refresh rebuilds the fuel buttons
     * and reloads the map.
     */
    private val refreshView: RefreshView by lazy {
        RefreshView(mapLayout) {
            updateFuelButtons()
            RefreshMapAction(this)()
        }
    }

    // Remove ad menu click handler
    fun removeAd() {
        // Button 0 opens privacy consent. Button 1 asks for background location. Any other choice
        // keeps ads and turns the prompt off for good.
        RemoveAdView(this).show {

            // Show privacy consent
            if (it == 0) {
                removeAdRequested = true
                PrivacyManager.getInstance().show(this)
                return@show
            }

            // Request background location access
            if (it == 1) {
                removeAdRequested = true

                // Below Q there is no separate background permission; the choice is only recorded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    // Check for rationale
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        )
                    )
                        // The system dialog is requested only when a rationale may be shown;
                        // otherwise the app details settings screen opens instead.
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                            6000
                        )

                    // Show app settings
                    else {
                        val intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:com.veltania.gasnow")
                        )
                        startActivityForResult(
                            intent,
                            Consts.APP_SETTINGS_REQUEST_CODE
                        )
                    }
                }

                return@show
            }

            // Keep ads and stop asking
            AdManager.getInstance().update()
            // Both flags cleared so initTracking does not open this dialog again.
            removeAdRequested = false
            ApplicationSettings.shouldRequestRemoveAd = false
        }
    }

    /**
     * A view can belong to only one parent, and addView throws IllegalStateException if it already
     * has one, so the banner is detached first.
     */
    private fun removeFromParent(adView: View) {
        // Release ad view from parent layout
        if (adView.parent != null) {
            (adView.parent as ViewGroup).removeView(adView)
        }
    }

    private fun showAdView(adView: View) {

        // Release ad view from parent layout
        removeFromParent(adView)

        // Add header view
        val frameLayout = findViewById<FrameLayout>(R.id.ad_layout)
        // ad_layout holds only the banner, so any previous view is dropped.
        frameLayout.removeAllViews()

        // Create layout params
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        frameLayout.addView(adView, layoutParams)
    }

    /**
     * Does nothing when the mode is unchanged. The bounce plays only when the button goes from
     * hidden to visible.
     */
    private fun setCompassMode(value: CompassMode) {
        if (value != compassMode) {

            // Save compass mode
            compassMode = value

            // Hide compass if compass mode is OFF
            if (value != CompassMode.OFF) {

                // Calculate compass icon from compass mode
                val image = when (value) {
                    CompassMode.CENTER_POSITION -> R.drawable.map_compass_black
                    CompassMode.TRACKING_OFF -> R.drawable.map_compass_blue
                    else -> R.drawable.map_compass
                }

                // Update compass button according to compass mode
                compassButton.setImageResource(image)

                // Make compass visible
                if (compassButton.visibility != View.VISIBLE) {
                    compassButton.visibility = View.VISIBLE

                    // Scales 0.6 → 1.0 → 0.8 → 1.0 on both axes over 400 ms.
                    val holder1 =
                        PropertyValuesHolder.ofFloat("scaleX", 0.6f, 1.0f, 0.8f, 1.0f)
                    val holder2 =
                        PropertyValuesHolder.ofFloat("scaleY", 0.6f, 1.0f, 0.8f, 1.0f)

                    val animator = ObjectAnimator.ofPropertyValuesHolder(
                        compassButton,
                        holder1,
                        holder2
                    )
                    animator.duration = 400
                    animator.interpolator = BounceInterpolator()
                    animator.start()
                }
            } else {

                // Make compass invisible
                if (compassButton.visibility != View.GONE)
                    // GONE rather than INVISIBLE, so the button takes no layout space while
                    // hidden.
                    compassButton.visibility = View.GONE
            }
        }
    }

    /**
     * Stores the flag even when no view changes. The GPS view is hidden when location is
     * unavailable, already known, or no longer awaited. It is created only if none is shown, so
     * repeated true calls do not stack views.
     */
    private fun showGpsView(value: Boolean) {
        // Save waiting for location flag
        waitingForLocation = value

        when {
            // Hide wait for location view
            locationManager.isLocationUnavailable || mapViewModel.currentLocation != null || !value -> {

                // Hide GPS view (if any)
                gpsView?.hide()
                gpsView = null
            }

            // Show wait for location view
            gpsView == null -> { gpsView = GpsView(mapLayout).apply { show() } }
        }
    }

    /**
     * Only SERVICE_INVALID shows this message; other Play services states are left to
     * makeGooglePlayServicesAvailable in onResume.
     */
    private fun showGooglePlayError() {
        // Show error message when Google Play services are invalid
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SERVICE_INVALID) {
            MessageView(this).show(
                MessageInfo(
                    IconType.ERROR,
                    R.string.google_services_title,
                    R.string.google_services_description,
                    arrayOf<Int>(),
                    false
                )
            )
        }
    }

    /**
     * Reached only through the 5 s timeout posted in onCreate. The interstitial is stopped first
     * so it does not appear over the finished UI.
     */
    private fun onInterstitialTimeout() {

        // Stop interstitials ad manager and start map activity
        AdManager.getInstance().stop(AdManager.AdType.INTERSTITIAL)
        if (!stopped) setupViews()
    }

    /**
     * Runs at most once. drawerLayout is made INVISIBLE in onCreate and VISIBLE here, and that
     * visibility is the done flag, so a second call from the interstitial callback or the timeout
     * returns at the check below. The fragment hide uses commitAllowingStateLoss, which does not
     * throw if the activity state was already saved.
     */
    private fun setupViews() {

        // Hide splash screen background
        window.decorView.setBackgroundColor(Color.WHITE)

        // Check already initialized
        if (drawerLayout.visibility == View.VISIBLE) return

        // Show drawer layout
        drawerLayout.visibility = View.VISIBLE

        // Get swipe fragment instance object
        swipeFragment =
            supportFragmentManager.findFragmentById(R.id.swipe_fragment) as SwipeFragment

        // Get filter fragment instance object
        filterFragment =
            supportFragmentManager.findFragmentById(R.id.filter_fragment) as FilterFragment

        // Get list fragment instance object
        listFragment =
            supportFragmentManager.findFragmentById(R.id.list_fragment) as ListFragment

        // Get options fragment instance object
        optionsFragment =
            supportFragmentManager.findFragmentById(R.id.options_fragment) as OptionsFragment

        // Hide all fragments
        supportFragmentManager.beginTransaction()
            .hide(swipeFragment)
            .hide(filterFragment)
            .hide(listFragment)
            .hide(optionsFragment)
            .commitAllowingStateLoss()

        // Check no vehicle configured
        if (ApplicationSettings.vehicles.isEmpty()) {

            // Show welcome activity
            val activity = this

            // Get welcome activity result
            val launcher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) {
                // The welcome activity sets up vehicles, so the fuel buttons are rebuilt and the
                // Play services check runs only after it returns.
                updateFuelButtons()
                showGooglePlayError()
            }

            // Launch welcome activity
            launcher.launch(Intent(activity, WelcomeActivity::class.java))
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        // Load bottom banner ad view
        AdManager.getInstance().loadView(AdManager.AdType.BOTTOM_BANNER, ::showAdView)

        // Handle "gas_station_id" extra parameter
        var gasStationId = intent.getStringExtra("gas_station_id")?.let {
            // Parameter by message notification
            UUID.fromString(it)
        }

        // Search for map layout reference
        mapLayout = findViewById(R.id.map_layout)

        // Get map fragment instance object
        mapFragment = supportFragmentManager.findFragmentById(R.id.map_fragment) as SupportMapFragment

        // Start full screen map initialization
        mapFragment.getMapAsync(this)

        // Setup drawer layout
        drawerLayout.addDrawerListener(object: DrawerLayout.DrawerListener {
            override fun onDrawerOpened(drawerView: View) {
                // Drawer is opened
                analytics.setScreen(Analytics.Screen.MENU)
            }

            override fun onDrawerClosed(drawerView: View) {
                // Drawer is closed
                analytics.setScreen(Analytics.Screen.DEFAULT)
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerStateChanged(newState: Int) {}
        })

        // Register drawer menu button click event to open drawer layout
        menuButton = findViewById(R.id.menu_button)

        // Register menu button click event to open drawer layout
        val activity = this
        (menuButton.parent as ViewGroup).setOnClickListener { onMenuButtonClick(activity, it) }

        // Set standby mode
        viewLayout.keepScreenOn = !ApplicationSettings.isStandbyOn

        // Register list button click event to show list
        findViewById<ViewGroup>(R.id.list_button_layout).setOnClickListener {
            onListButtonClick(activity, it)
        }

        // Search for list image view reference
        val listImage = findViewById<ImageView>(R.id.list_image)

        // Register filters button click event to show filters
        findViewById<ViewGroup>(R.id.filters_button_layout).setOnClickListener {
            onFiltersButtonClick(activity, it)
        }

        // Register compass button click event to reset map position
        compassButton = findViewById(R.id.compass_button)
        compassButton.setOnClickListener { onCompassButtonClick(activity, it) }

        // Set list fragment items
        listFragment.pushPins = mapViewModel.pushPins
        listFragment.favoritePushPins = mapViewModel.favoritePushPins

        // Setup list, filter and swipe fragment event handlers
        listFragment.onSelect = {
            // The list is hidden before the carousel opens at the chosen pin.
            listFragment.hide()
            swipeFragment.show(it, true)
        }

        listFragment.onRefresh = {
            updateFuelButtons()
            mapViewModel.refreshMap()
        }

        listFragment.onHide = {  }

        // Restarts the banner stopped when filters opened. The empty-result message appears only
        // for a non-null, empty pin list.
        filterFragment.setOnHide {
            AdManager.getInstance().start(AdManager.AdType.BOTTOM_BANNER)
            mapViewModel.refreshMap()

            // Show message when no push pins found on the map with the current set of filters
            swipeFragment.pushPins?.apply {
                if (this.size == 0) {
                    MessageView(this@MapActivity).show(MessageInfo(
                        R.string.no_corresponding_gas_station_title,
                        R.string.no_corresponding_gas_station_description))
                }
            }
        }

        // A smooth scroll clears polylines and also moves the camera to the region. Otherwise only
        // clustering is redone.
        swipeFragment.onScroll = { pushPin, smooth ->
            mapViewModel.scrollPushPin = pushPin

            // Center view on push pin cluster
            if (smooth) {
                polylineAnimationTimer.clear()
                mapViewModel.processMapOperations(EnumSet.of(MapOperation.CLUSTERING,
                    MapOperation.REGION))
            }
            else {
                mapViewModel.processMapOperations(EnumSet.of(MapOperation.CLUSTERING))
            }
        }

        swipeFragment.onHide = {
            mapViewModel.scrollPushPin = null
            mapViewModel.processMapOperations(EnumSet.of(MapOperation.CLUSTERING))
            polylineAnimationTimer.clear()
        }

        // Handle on add favorite event
        swipeFragment.onAddFavorite = {
            mapViewModel.favoritePushPins.add(it)
        }

        // Handle on remove favorite event
        swipeFragment.onRemoveFavorite = {
            mapViewModel.favoritePushPins.remove(it)
        }

        // Get current configuration
        val configuration = resources.configuration
        // Applies full-screen mode for the current orientation as if the configuration had just
        // changed.
        onConfigurationChanged(configuration)

        // Set Is loading observer
        mapViewModel.isLoading.observe(this, { isLoading ->

            // Display wait cursor
            waitView.setLoading(isLoading)
        })

        // Set Is refresh observer
        mapViewModel.isRefresh.observe(this, { isRefresh ->

            // Display refresh view
            setRefreshing(isRefresh)
        })

        // Set is initialized observer
        mapViewModel.isInitialized.observe(this, { isInitialized ->

            Log.v(TAG, "isInitialized: $isInitialized")

            // Handle next message notifications
            showNextMessage { skipAppUpdate ->

                // Check application update must be skipped
                if (skipAppUpdate) return@showNextMessage

                // Check application update
                checkAppUpdate {

                    // Check skip application update requested
                    if (it) return@checkAppUpdate

                    // Handle rate reminder
                    showRateReminder()
                }
            }
        })

        // Set message info observer
        mapViewModel.messageInfo.observe(this, { messageInfo ->

            // Display message info
            MessageView(this).show(messageInfo!!)
        })

        // Set region bounds observer
        mapViewModel.regionBounds.observe(this, { regionBounds ->

            // Display region bounds
            if (regionBounds != null && this::map.isInitialized) {

                // Get station pin for the station id from notification
                val stationPushPin = gasStationId?.let { mapViewModel.getPushPinById(it) }

                // Show station view
                if (stationPushPin != null) {
                    // Only the first region update after setupViews opens the station from the
                    // notification extra. gasStationId is cleared below even when no pin matches
                    // it.
                    swipeFragment.show(stationPushPin, true)
                }

                // Station from notification is shown only once
                gasStationId = null

                // Apply camera bound definition
                val displayMetrics = resources.displayMetrics
                // The variant with explicit width and height does not need the map view to be laid
                // out yet. The size used is the whole display, not the map view.
                val cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                    regionBounds,
                    displayMetrics.widthPixels,
                    displayMetrics.heightPixels,
                    CoreHelper.boundsPadding
                )

                map.animateCamera(cameraUpdate)
            }
        })

        // Set sorted push pins observer
        mapViewModel.sortedPushPins.observe(this, { sortedPushPins ->

            // Show items in swipe fragment
            swipeFragment.pushPins = sortedPushPins
        })

        // Set map push pins changed handler
        mapViewModel.mapPushPins.setOnListChangedCallback(object: ObservableArrayListEx.OnListChangedCallback<StationPushPin> {
            // Pins added before the map exists get no marker widget.
            override fun onItemAdded(sender: ArrayList<StationPushPin>, addedItem: StationPushPin) {
                if (this@MapActivity::map.isInitialized)
                    stationMarkers[addedItem.id] = StationMarkerWidget(addedItem, map)
            }

            override fun onItemRemoved(sender: ArrayList<StationPushPin>, removedItem: StationPushPin) {
                stationMarkers.remove(removedItem.id)
            }
        })

        // Set map cluster pins changed handler
        mapViewModel.mapClusterPushPins.setOnListChangedCallback(object: ObservableArrayListEx.OnListChangedCallback<ClusterPushPin> {
            override fun onItemAdded(sender: ArrayList<ClusterPushPin>, addedItem: ClusterPushPin) {
                if (this@MapActivity::map.isInitialized)
                    clusterMarkers[addedItem.id] = StationClusterMarkerWidget(addedItem, map)
            }
            override fun onItemRemoved(sender: ArrayList<ClusterPushPin>, removedItem: ClusterPushPin) {
                clusterMarkers.remove(removedItem.id)
            }
        })

        // Set segment polylines observable
        mapViewModel.segmentPolylines.observe(this, { segmentPolylines ->

            if (this::map.isInitialized) {
                polylineAnimationTimer.start(segmentPolylines)
            }
        })

        // Set position location observable
        mapViewModel.positionLocation.observe(this, { positionLocation ->
            positionMarker?.remove()
            positionMarker = if (positionLocation != null && this::map.isInitialized) {
                // Define position marker icon
                val markerIcon = BitmapDescriptorFactory.fromBitmap(
                    CoreHelper.getScaledBitmap(
                        R.drawable.settings_position_dark
                    )
                )

                // Add position marker
                map.addMarker(
                    MarkerOptions()
                        .position(CoreHelper.getLatLng(positionLocation))
                        .icon(markerIcon)
                        .anchor(0.5f, 0.5f)
                )
            } else {
                // A cleared position removes the marker and drops the reference.
                positionMarker?.remove()
                null
            }
        })

        // Set itinerary location observable
        mapViewModel.itineraryLocations.observe(this, { itineraryLocations ->

            // Check map was initialized
            if (!this::map.isInitialized) return@observe

            // Index 0 uses the start icon, the last index the finish icon, and the rest
            // milestones. A single location matches index 0 first and shows the start icon.
            if (itineraryLocations != null) {
                // Remove markers of any itinerary already on the map
                itineraryMarkers?.forEach { it.remove() }

                // Save itinerary markers object reference
                itineraryMarkers = ArrayList(itineraryLocations.size)

                // Add marker for each itinerary location and add it to the markers reference list
                itineraryLocations.forEachIndexed { index, it ->
                    // Define mile marker icon
                    val markerIcon = BitmapDescriptorFactory.fromBitmap(
                        CoreHelper.getScaledBitmap(
                            when (index) {
                                0 -> R.drawable.settings_start
                                itineraryLocations.size - 1 -> R.drawable.settings_finish
                                else -> R.drawable.settings_milestone
                            }
                        )
                    )

                    // Add marker for each milestone
                    itineraryMarkers?.apply { add(map.addMarker(
                        MarkerOptions()
                            .position(CoreHelper.getLatLng(it))
                            .icon(markerIcon)
                            .anchor(0.5f, 0.5f)
                    )!!) }
                }

                // Disable tracking on when itinerary is visible
                setCompassMode(CompassMode.TRACKING_OFF)
            } else {
                // Remove polylines from the map
                polylineAnimationTimer.itineraryClear()

                // Remove itinerary waypoints markers
                itineraryMarkers?.forEach {
                    it.remove()
                }

                // Set itinerary markers references to null
                itineraryMarkers = null
                // Clearing the itinerary brings back the recentre button.
                setCompassMode(CompassMode.CENTER_POSITION)
            }
        })

        // Save top layout reference
        topLayout = findViewById(R.id.top_layout)
        // Hidden until onMapReady.
        topLayout.visibility = View.GONE
        topLayout.listener = object : TopLayout.Listener {
            override fun onSelectPosition(positionPlace: AutoCompletePlace?) {
                swipeFragment.hide()

                mapViewModel.setPosition(positionPlace)
            }

            override fun onSelectItinerary(itineraryPlaces: List<AutoCompletePlace>?) {
                mapViewModel.setItinerary(itineraryPlaces)

                swipeFragment.hide()

                // The itinerary mode is switched on the carousel, the list and the list button
                // icon together.
                if (itineraryPlaces != null) {
                    // Itinerary is configured, change swipe mode to itinerary and show itinerary image in list button
                    swipeFragment.setItinerary(true)
                    listFragment.isItinerary = true
                    listImage.setImageResource(R.drawable.map_list_itinerary)
                } else {
                    // Itinerary is not configured, change swipe mode to standard and show standard image in list button
                    swipeFragment.setItinerary(false)
                    listFragment.isItinerary = false
                    listImage.setImageResource(R.drawable.map_list)
                }
            }

            override fun onOptionsClick() {
                optionsFragment.show()
            }

            // If location services are off, system location settings open; otherwise the app
            // details screen opens for permissions.
            override fun onActivateLocationClick() {

                // Check the GPS is enabled
                if (!locationManager.isLocationEnabled) {

                    // Show location settings
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivity(intent)
                } else {

                    // Show app permission settings
                    val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:com.veltania.gasnow")
                    )
                    startActivity(intent)
                }
            }
        }

        // Save bottom layout reference
        bottomLayout = findViewById(R.id.bottom_layout)

        // Update fuel type buttons
        updateFuelButtons()

        // Show Google Play services required message immediately if there are vehicles configured
        if (!ApplicationSettings.vehicles.isEmpty())
            // With no vehicle configured, this message waits for the welcome activity result
            // instead.
            showGooglePlayError()
    }

    // Show next application message to the user
    private fun showNextMessage(callback: (skipAppUpdate: Boolean) -> Unit) {

        // Get next message to show
        val message = MessageManager.messageToShow(ApplicationSettings.configuration.messages)
        // Calls back after the message is dismissed, or at once when there is none. Both paths
        // pass false, so the app update check always follows.
        if (message != null) {

            // Log message shown
            analytics.logEvent(
                Analytics.Event.MESSAGE,
                message.idNumber.toString()
            )

            // Show message
            MessageView(this).show(
                messageInfo = MessageInfo(
                    type = IconType.INFORMATION,
                    title = message.title,
                    description = message.description,
                    buttonResIds = arrayOf(R.string.ok),
                    cancelable = true
                ),
                listener = { callback(false) }
            )
        } else callback(false)
    }

    // Show application rate reminder
    internal fun showRateReminder() {

        // Check is rating must be required
        if (RateReminder.isRatingRequired()) {

            // Show rate view
            RateView(this).show {

                // Rate later option selected
                if (it) RateReminder.rateLater()

                // Rate now option selected
                else RateReminder.rateNow(this)
            }
        }
    }

    // Show menu contents
    private fun updateMenu(drawerLayout: DrawerLayout) {

        // Enable or disable remove ad button based on AdManager state
        drawerLayout.findViewById<LinearLayout?>(R.id.menu_remove_ad_layout)?.apply {
            // The remove-ad row is shown only while ads are active.
            visibility = if (AdManager.getInstance().isActive()) View.VISIBLE else View.GONE
        }

        // Register edit vehicle button click event
        val editButton = drawerLayout.findViewById<ImageButton?>(R.id.edit_button)
        (editButton?.parent as? ViewGroup)?.let {
            val activity = this
            it.setOnClickListener { view -> onMenuEditVehicleClick(activity, view) }
        }

        // Get fuel type infinite scroll, vehicle type image view and vehicle type text view objects
        val fuelTypeInfiniteScroll = drawerLayout.findViewById<InfiniteScrollView?>(R.id.fuel_type_infinite_scroll)
        val vehicleImage = drawerLayout.findViewById<ImageView?>(R.id.vehicle_image)
        val vehicleText = drawerLayout.findViewById<TextView?>(R.id.vehicle_text)

        // Set current set of fuel types available for the current vehicle
        val vehicle = ApplicationSettings.vehicle
        // Unlike the quick buttons, the scroller gets every fuel type of the vehicle.
        fuelTypeInfiniteScroll?.imageIds = (
            // Calculate the drawable Ids of the FuelType objects
            vehicle.fuelTypes.map { fuelType -> fuelType.toResourceId() }.toTypedArray()
        )

        vehicleImage?.setImageResource(vehicle.type.toResourceId())
        vehicleText?.text = vehicle.name

        // Update alias
        setAlias()
    }

    // Edit vehicle menu click handler
    private fun onMenuEditVehicleClick(self: MapActivity, view: View) {

        // Log edit vehicle event
        self.analytics.logEvent(Analytics.Event.MENU_EDIT_VEHICLE)

        // Show vehicle activity
        val vehicleIndex = max(ApplicationSettings.vehicles.indexOf(ApplicationSettings.vehicle), 0)
        // indexOf returns -1 when the current vehicle is not in the list; max clamps that to 0, so
        // the editor always gets a valid index.
        val intent = Intent(self, VehicleActivity::class.java)
        intent.putExtra("vehicle_index", vehicleIndex)
        self.startActivityForResult(intent, Consts.VEHICLES_REQUEST_CODE)
        self.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }

    /**
     * Keeps imageButtons in step with the vehicle's fuel types. Every listener is rebound to the
     * current buttons, and the menu is collapsed first if it is open.
     */
    private fun updateFuelButtons() {
        // Get fuel context buttons
        val contextButton = findViewById<ImageButton>(R.id.context_button)
        val contextEditButton = findViewById<ImageButton>(R.id.context_edit_button)

        val parent = contextButton.parent as ViewGroup

        // Get fuel type buttons data from vehicle
        val configuration = ApplicationSettings
        // At most 6 quick buttons. With 8 fuel types only the first 6 get buttons; with 3 fuel
        // types, 3 buttons.
        val fuelTypes = configuration.vehicle.fuelTypes.take(6)

        // If the fuel menu is expanded, clicking the context button runs the collapse path. That
        // path restores the fuel icon when its animation ends. Otherwise the icon is set here
        // directly.
        if (contextButton.isSelected) contextButton.callOnClick()
        else {
            // Update context button based on actual fuel type
            contextButton.setImageResource(configuration.vehicle.fuelType.toResourceId())

            val activity = this
            contextEditButton.setOnClickListener { onContextEditClick(activity, it) }
        }

        // Remove invalid right side buttons
        while (imageButtons.size > fuelTypes.size) {
            // Surplus buttons are removed from the end. Their listeners are cleared and they are
            // detached from the layout.
            val imageButton = imageButtons.last()
            imageButton.setOnClickListener(null)
            parent.removeView(imageButton)
            imageButtons.remove(imageButton)
        }

        // Add missing right side buttons
        while (fuelTypes.size > imageButtons.size) {
            // New buttons copy layout params, padding, background and scale type from the context
            // button so they line up with it. They start GONE until the menu expands.
            val imageButton = ImageButton(this)
            imageButton.layoutParams = contextButton.layoutParams
            imageButton.setPadding(contextButton.paddingStart, contextButton.paddingTop, contextButton.paddingEnd, contextButton.paddingBottom)
            imageButton.background = contextButton.background
            imageButton.scaleType = contextButton.scaleType
            imageButton.visibility = View.GONE
            parent.addView(imageButton)
            imageButtons.add(imageButton)
        }

        // Update right side buttons
        fuelTypes.forEachIndexed { index, fuelType ->
            val imageButton = imageButtons[index]
            imageButton.setImageResource(fuelType.toResourceId())

            val activity = this

            // Rebound on every call so each button selects the fuel type currently at its index.
            imageButton.setOnClickListener { onFuelTypeSelected(fuelType, activity, contextButton, it) }
        }

        // Update context button click event
        val activity = this
        contextButton.setOnClickListener { onContextButtonClick(contextButton, activity, contextEditButton, it) }
    }

    private fun onContextEditClick(self: MapActivity, view: View) {
        // Log edit vehicle event
        self.analytics.logEvent(Analytics.Event.MENU_EDIT_VEHICLE)

        // Show vehicle activity
        val vehicleIndex = max(ApplicationSettings.vehicles.indexOf(ApplicationSettings.vehicle), 0)
        val intent = Intent(self, VehicleActivity::class.java)
        intent.putExtra("vehicle_index", vehicleIndex)
        self.startActivityForResult(intent, Consts.VEHICLES_REQUEST_CODE)
        self.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }

    /**
     * The fuel type is changed on the current vehicle. The list is then reassigned to itself,
     * which still runs the property setter.
     */
    private fun onFuelTypeSelected(fuelType: FuelType, self: MapActivity, button: ImageButton, view: View) {
        // Get stored configuration
        val configuration = ApplicationSettings

        // Update vehicle fuel type
        configuration.vehicle.fuelType = fuelType

        // Save vehicle in configuration
        configuration.vehicles = configuration.vehicles

        // Refresh map
        self.mapViewModel.refreshMap()

        // Close context menu
        button.callOnClick()
    }

    /**
     * a is the context toggle button, c the activity, d the edit button. Expanding slides fuel
     * button i down by the button dimension × (i + 1) and the edit button one step below the last.
     * For a 48 px dimension and 3 fuel buttons the offsets are 48, 96, 144, and 192 for edit.
     */
    private fun onContextButtonClick(a: ImageButton, c: MapActivity, d: ImageButton, view: View) {
        if (!a.isSelected) {
            // Show expanded context menu
            a.setImageResource(R.drawable.down_button)
            // The down icon is rotated 180° on expand and rotated another 180° on collapse.
            a.animate().rotationBy(180f)
            a.isSelected = true

            // Show right side buttons
            for (i in 0 until c.imageButtons.size) {

                // Make visible image button
                val imageButton = c.imageButtons[i]
                imageButton.visibility = View.VISIBLE

                // Translate image button
                imageButton.animate().translationY(c.resources.getDimension(R.dimen.button) * (i + 1))
            }

            // Make visible edit button
            d.visibility = View.VISIBLE

            // Translate edit button
            d.animate().translationY(c.resources.getDimension(R.dimen.button) * (c.imageButtons.size + 1))
        }
        else {
            // Hide expanded context menu
            a.isSelected = false
            a.animate().rotationBy(180f)

            // Move right side buttons back
            for (i in 0 until c.imageButtons.size) {

                val imageButton = c.imageButtons[i]

                // Translate image button back
                imageButton.animate().translationY(0f)
            }

            // Translate edit button back
            d.animate().translationY(0f).setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}
                // A ViewPropertyAnimator keeps its listener for later animations on the same view,
                // so this also fires at the end of the next expand. The isSelected check then
                // returns early, and it also stops the buttons from hiding when the menu is
                // reopened before the collapse finishes.
                override fun onAnimationEnd(animator: Animator) {
                    // Check expand button is not selected
                    if (a.isSelected) return

                    // Hide image buttons
                    for (i in 0 until c.imageButtons.size) {
                        val imageButton = c.imageButtons[i]
                        imageButton.visibility = View.GONE
                    }

                    // Hide edit button
                    d.visibility = View.GONE

                    // Update context button icon
                    a.setImageResource(ApplicationSettings.vehicle.fuelType.toResourceId())
                }

                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
            })
        }
    }

    // Check app update
    private fun checkAppUpdate(c: (skip: Boolean) -> Unit) {

        // Check skip app update requested
        if (ApplicationSettings.updateState != ApplicationUpdateState.NOT_DEFINED) {

            // Update required
            if (ApplicationSettings.updateState == ApplicationUpdateState.REQUIRED) {

                // Show message only with OK button to update application
                MessageView(this).show(MessageInfo(IconType.ERROR,
                    R.string.app_update,
                    R.string.app_update_required,
                    false),
                    listener = { Helper.launchAppLink(this, packageName) })
            }

            // Update recommended
            else {

                // Show message with Yes and No buttons to update application or not
                MessageView(this).show(MessageInfo(IconType.INFORMATION,
                    R.string.app_update,
                    R.string.app_update_confirmation,
                    arrayOf(R.string.yes, R.string.no),
                    false),
                    listener = {

                        // Update now option selected
                        if (it == 0) Helper.launchAppLink(this, packageName)

                        // Update later option selected
                        else if (it == 1) c(true)
                    })
            }
        } else c(false)
    }

    // Compass button click handler
    private fun onCompassButtonClick(self: MapActivity, view: View) {

        // Check GPS enabled and map initialized
        if (self.mapViewModel.currentLocation == null || !self::map.isInitialized) return

        // TRACKING_ON and TRACKING_OFF toggle. CENTER_POSITION recentres without changing the
        // mode; onCameraIdle changes it once the camera stops. OFF does nothing. The logged code
        // is the mode after the change.
        when (self.compassMode) {
            CompassMode.TRACKING_ON -> self.setCompassMode(CompassMode.TRACKING_OFF)

            CompassMode.TRACKING_OFF -> self.setCompassMode(CompassMode.TRACKING_ON)

            CompassMode.CENTER_POSITION -> {
                // Center camera on current position
                self.map.animateCamera(
                    CameraUpdateFactory.newLatLng(
                        self.mapViewModel.currentLocation!!.toLatLng()
                    )
                )
            }
            else -> {}
        }

        // Log compass mode code
        self.analytics.logEvent(
            Analytics.Event.COMPASS_MODE,
            self.compassMode.toCode()
        )
    }

    // List button click handler
    private fun onListButtonClick(self: MapActivity, view: View) {

        // Get current location
        val currentLocation = self.mapViewModel.currentLocation
        // The list opens only once a location is known. Otherwise a message explains a disabled
        // location service or a missing coarse permission; if neither applies, nothing is shown.
        if (currentLocation != null) {
            // Hide bottom ad banner activity and show list fragment
            AdManager.getInstance().stop(AdManager.AdType.BOTTOM_BANNER)
            // The banner stays stopped while the list is open.
            self.listFragment.show()
        }
        else
        {
            // Check for location enabled
            if (!self.locationManager.isLocationEnabled) {
                // Show location access failure message dialog
                MessageView(self).show(
                    MessageInfo(
                        R.string.information,
                        R.string.information_localization_disabled
                    )
                )
            } else {
                // Check for location permissions access allowed
                if (ContextCompat.checkSelfPermission(
                        self,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Show location access failure message dialog
                    MessageView(self).show(
                        MessageInfo(
                            R.string.information,
                            R.string.information_localization_denied
                        )
                    )
                }
            }
        }
    }

    // Filter button click handler
    private fun onFiltersButtonClick(self: MapActivity, view: View) {

        // Hide bottom ad banner and show filters fragment
        AdManager.getInstance().stop(AdManager.AdType.BOTTOM_BANNER)
        // The banner is stopped while filters are open; the filter hide handler restarts it.
        self.filterFragment.show()
    }

    // Menu button click handler
    private fun onMenuButtonClick(self: MapActivity, view: View) {

        // Show drawer layout from left side of the screen
        self.updateMenu(self.drawerLayout)
        // The menu is refreshed before opening so it shows the current vehicle and ad state.
        self.drawerLayout.openDrawer(GravityCompat.START)
    }

    // Show or hide refreshing view
    private fun setRefreshing(value: Boolean) {
        refreshing = value
        if (value) refreshView.show() else refreshView.hide()
    }

    fun setItinerary() {
        drawerLayout.closeDrawers()
        topLayout.isItineraryMode = true
    }

    // Handle consent, ads and location tracking once location is available
    internal fun initTracking() {
        // Handle GDPR consent
        PrivacyManager.getInstance().showIfRequired(this) {
            // Runs after the privacy dialog, or at once when none is needed. Consent is logged,
            // then ads are refreshed.
            analytics.userProperty(
                Analytics.Property.CONSENT,
                if (PrivacyManager.getInstance().hasConsent(this))
                    Analytics.Value.ON else Analytics.Value.OFF
            )

            // Initialize AdManager
            AdManager.getInstance().update()

            // && binds tighter than ||, so this reads removeAdRequested || (ads active &&
            // shouldRequestRemoveAd). A request made earlier from the remove-ad dialog reopens it
            // here even when the prompt was turned off.
            if (removeAdRequested ||
                    AdManager.getInstance().isActive() && ApplicationSettings.shouldRequestRemoveAd)
                removeAd()
        }

        // Log user location permission state
        analytics.userProperty(
            Analytics.Property.LOCATION,
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                        ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                Analytics.Value.ON else Analytics.Value.OFF)

        // On Q and later the location property is ON only with background permission; earlier
        // versions need fine permission.
        PrivacyManager.getInstance().onLocationAvailable(this)
    }

    // Activity results back handlers
    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // requestCode and resultCode pairs: 200/300 carry report (201) and edit (301) results;
        // other result codes are ignored. 1000/5000 refresh vehicle-dependent UI; 2000, 4000,
        // 40000 and 3000 close the drawer unless cancelled.
        super.onActivityResult(requestCode, resultCode, data)

        // Handle location manager result back
        locationManager.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            Consts.REPORT_REQUEST_CODE, Consts.STATION_EDIT_REQUEST_CODE -> when (resultCode) {

                // Handle report result
                Consts.REPORT_RESULT_CODE -> {

                    // Get status note from data
                    val newNote =
                        Helper.getObject(
                            data?.getStringExtra("note"),
                            GasStationNote::class.java
                        )

                    val pushPin = swipeFragment.pushPin
                    if (pushPin != null) {
                        // Save note on pushPin, remove report value log which has been reported before.
                        pushPin.note = newNote
                        pushPin.valueLogs?.remove(ValueType.REPORT.key)
                    }

                    // Update changes
                    swipeFragment.update()
                    mapViewModel.refreshMap()
                }

                // Handle edit push pin result
                Consts.STATION_EDIT_RESULT_CODE -> {

                    // Get current push pin
                    val pushPin = swipeFragment.pushPin

                    if (pushPin != null) {
                        // Get information related to edit push pin
                        pushPin.address = data?.getStringExtra("address") ?: ""
                        // Each missing text extra becomes an empty string, and missing fuel prices
                        // become an empty list.
                        pushPin.postcode = data?.getStringExtra("postcode") ?: ""
                        pushPin.city = data?.getStringExtra("city") ?: ""
                        pushPin.countryCode =
                            data?.getStringExtra("country_code") ?: ""
                        pushPin.phone = data?.getStringExtra("phone") ?: ""
                        pushPin.fuelPrices =
                            Helper.getList(
                                data?.getStringExtra("fuel_prices"),
                                FuelPrice::class.java
                            ) ?: listOf()
                        // Missing extras become 0. toUInt keeps only the low 32 bits, e.g.
                        // 0x1_0000_0005L becomes 5u.
                        pushPin.payment =
                            (data?.getLongExtra(
                                "payment",
                                0L
                            ) ?: 0L).toUInt()
                        pushPin.service =
                            (data?.getLongExtra(
                                "service",
                                0L
                            ) ?: 0L).toUInt()
                        pushPin.valueLogs =
                            Helper.getHashMap(
                                data?.getStringExtra("value_logs"),
                                ValueLog::class.java
                            )
                        pushPin.openingHours =
                            Utilities.fromJsonString(data?.getStringExtra("opening_hours"))
                        pushPin.openingHoursLogs =
                            Helper.getHashMap(
                                data?.getStringExtra("opening_hours_logs"),
                                ValueLog::class.java
                            )
                    }

                    // Update changes
                    swipeFragment.update()
                    mapViewModel.refreshMap()
                }
            }

            // Handle vehicle activity results
            Consts.VEHICLES_REQUEST_CODE, Consts.SETTINGS_REQUEST_CODE -> {

                // Handle OK button clicked
                if (resultCode != Activity.RESULT_CANCELED) {

                    // Close drawer layout
                    drawerLayout.closeDrawers()

                } else {

                    // Update menu contents
                    updateMenu(drawerLayout)
                }

                // Vehicle was changed, update filter fragment, station fragment and map
                if (this::filterFragment.isInitialized) {
                    // filterFragment and swipeFragment are both assigned in setupViews, so one
                    // check covers both.
                    filterFragment.updateCounter()
                    swipeFragment.update()
                }

                // Update fuel buttons
                updateFuelButtons()

                // Set stand by mode
                viewLayout.keepScreenOn = !ApplicationSettings.isStandbyOn

                // Set landscape mode
                requestedOrientation =
                    if (ApplicationSettings.isLandscapeModeOn) ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                    else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

                // (no comment)
                mapViewModel.refreshMap()
            }

            Consts.PRICE_ALERT_REQUEST_CODE, Consts.OTHER_APPS_REQUEST_CODE, Consts.ABOUT_REQUEST_CODE -> {

                // Close drawer layout when OK button clicked
                if (resultCode != Activity.RESULT_CANCELED)
                    drawerLayout.closeDrawers()
            }

            // The ad manager is updated whatever the result code.
            Consts.PAID_OPTIONS_REQUEST_CODE -> {

                // Update AdManager
                AdManager.getInstance().update()

                // Close drawer layout when OK button clicked
                if (resultCode != Activity.RESULT_CANCELED)
                    drawerLayout.closeDrawers()
            }
        }
    }

    // Back button handler
    @Suppress("DEPRECATION")
    override fun onBackPressed() {

        // Close side menu if in view
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {

            // Close drawerLayout view and return
            drawerLayout.closeDrawers()

        } else {

            // Hide options fragment if in view
            if (this::optionsFragment.isInitialized && optionsFragment.isVisible) {
                // Back closes one layer per press: drawer first, then options, list, filter and
                // station carousel, and only then the activity.
                optionsFragment.hide()
                return
            }

            // Hide list fragment if in view
            if (this::listFragment.isInitialized && listFragment.isVisible) {
                listFragment.hide()
                return
            }

            // Hide filter fragment if in view
            if (this::filterFragment.isInitialized && filterFragment.isVisible) {
                filterFragment.hide()
                return
            }

            // Hide station fragment if in view
            if (this::swipeFragment.isInitialized && swipeFragment.isVisible) {
                swipeFragment.hide()
                return
            }

            // Close the activity for usual back button behavior
            super.onBackPressed()
        }
    }

    // Configuration changes handler
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Update full screen mode
        CoreHelper.setFullScreen(activity, newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    // Initialize activity
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {

        // Set device theme mode
        AppCompatDelegate.setDefaultNightMode(
            if (ApplicationSettings.isDeviceThemeOn) AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            else AppCompatDelegate.MODE_NIGHT_NO
        )

        // Set application theme
        setTheme(R.style.AppTheme)

        // Night mode and theme are set before super.onCreate so the first inflation uses them.
        super.onCreate(savedInstanceState)
        analytics = Analytics(this, Analytics.Screen.MAP)

        // Set full screen view flag if landscape mode
        CoreHelper.setFullScreen(activity, resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)

        setContentView(R.layout.map_activity)

        // Initialize the google services location manager
        locationManager = LocationManagerEx(this, object : LocationManagerEx.Listener {
            // On Q and later, initTracking runs from here only when fine location is granted. It
            // is then either direct or after the background-location prompt, while that prompt is
            // still wanted. Request code 1000 in onRequestPermissionsResult also calls it on Q and
            // later.
            override fun onLocationAvailable() {

                // Hide GPS view
                showGpsView(false)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    // Check for location fine and background access permissions allowed
                    if (ContextCompat.checkSelfPermission(
                            this@MapActivity,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        // (no comment)
                        if (ContextCompat.checkSelfPermission(
                                this@MapActivity,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ApplicationSettings.shouldRequestBackgroundLocation) {

                            // Show request background location access
                            LocationView(this@MapActivity).show(BackgroundPermissionHandler(this@MapActivity))
                        }
                        else {
                            // Handle AdManager initialization
                            initTracking()
                        }
                    }
                }
                else {
                    // Handle AdManager initialization
                    initTracking()
                }
            }

            // Without a location, tracking is not initialised. Consent and location are logged
            // directly, the location property as OFF, and the view model is set up without a
            // position.
            override fun onLocationUnavailable() {

                // Log user consent state
                analytics.userProperty(
                    Analytics.Property.CONSENT,
                    if (PrivacyManager.getInstance().hasConsent(this@MapActivity))
                        Analytics.Value.ON else Analytics.Value.OFF)

                // Log user location permission state
                analytics.userProperty(
                    Analytics.Property.LOCATION,
                    Analytics.Value.OFF)

                // Initialize Map View Model settings
                mapViewModel.initializeSettings()

                // Hide GPS view
                showGpsView(false)
            }

            override fun onLocationChanged(location: Location) {

                this@MapActivity.updateLocation(location)
            }
        })

        // Initialize location manager
        locationManager.initialize()

        // Save view layout reference
        viewLayout = findViewById(R.id.view_layout)

        drawerLayout = findViewById(R.id.drawer_layout)
        // setupViews treats VISIBLE as "already set up", so this must stay non-VISIBLE until
        // setupViews runs.
        drawerLayout.visibility = View.INVISIBLE // Make invisible until initialized

        // Initialize analytics manager
        AnalyticsManager.getInstance().initialize(UUID.fromString("00000000-0000-0000-0000-000000000002"), false)

        // Initialize purchase manager
        PurchaseManager.getInstance().initialize(this, object: PurchaseManager.Listener {
            // Analytics starts once the purchase manager finishes, whether or not ex is set.
            override fun onInitialized(purchaseManager: PurchaseManager, ex: Exception?) {

                // Handle analytics manager initialized
                AnalyticsManager.getInstance().start()
            }

            override fun onMessage(messageInfo: MessageInfo) {
                // Show purchase manager message
                runOnUiThread {
                    // The message view is created on the main thread whatever thread delivers
                    // onMessage.
                    MessageView(this@MapActivity).show(messageInfo)
                }
            }
        }, ApplicationSettings.productIds)

        // Initialize ad manager
        AdManager.getInstance().initialize(this, object: AdManager.Listener {
            // Builds the UI when the interstitial closes, unless the activity is stopped.
            override fun onComplete(adType: AdManager.AdType) {
                // Set up activity UI when interstitial ad is closed
                if (!stopped && adType == AdManager.AdType.INTERSTITIAL) setupViews()
            }
        })

        // Show interstitial first when vehicles are configured and ads are active,
        // the UI is set up after the interstitial
        if (ApplicationSettings.vehicles.isEmpty() || !AdManager.getInstance().isActive()) {

            // Skip interstitial flow
            setupViews()
        } else {

            // Make interstitial
            AdManager.getInstance().start(AdManager.AdType.INTERSTITIAL)
            // The splash background covers the screen while the interstitial loads; setupViews
            // resets it to white.
            window.setBackgroundDrawableResource(R.drawable.splash_background)

            // Set up the UI if the interstitial is not done within 5 seconds
            val activity = this
            // Fallback after 5000 ms in case the interstitial never completes. It fires even if
            // onComplete already ran; setupViews then returns early.
            Handler(Looper.getMainLooper()).postDelayed(
                { activity.onInterstitialTimeout() }, 5000L)
        }

    }

    // Application destructor
    override fun onDestroy() {
        super.onDestroy()

        // Close purchase manager
        PurchaseManager.getInstance().terminate()
    }

    // Map initialization handler
    @SuppressLint("PotentialBehaviorOverride")
    override fun onMapReady(googleMap: GoogleMap) {
        // Log map ready
        Log.v(TAG, "onMapReady")

        // Load night map style in night mode
        if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            // The night map style is loaded only when the UI mode is night.
            val style = MapStyleOptions.loadRawResourceStyle(
                this,
                R.raw.mapstyle_night
            )
            googleMap.setMapStyle(style)
        }

        // Show map parent
        (mapFragment.view?.parent as? FragmentContainerView)?.visibility = View.VISIBLE
        // The timer is created before map is assigned, so any observer that checks
        // map.isInitialized can also use polylineAnimationTimer.
        polylineAnimationTimer = PolylineAnimationTimer(googleMap)

        map = googleMap
        mapViewModel.setMap(map)

        // Disable location button
        map.uiSettings.isMyLocationButtonEnabled = false

        // Show empty top layout until position is determined
        topLayout.visibility = View.VISIBLE

        // Update counter in filter fragment
        filterFragment.updateCounter()

        // Check location on the map
        val location = locationManager.location
        // updateLocation ignored fixes that arrived before the map was ready, so the last known
        // one is applied now.
        if (location != null) updateLocation(location)

        // Define map event handlers
        map.setOnCameraIdleListener { onCameraIdle() }
        map.setOnMarkerClickListener { onMarkerClick(marker = it) }

        // Show location wait screen
        showGpsView(true)
    }

    /**
     * Pending polylines are taken and cleared before the animation starts, so each set plays once
     * after the camera settles.
     */
    private fun onCameraIdle() {

        if (!this::map.isInitialized) return

        // Process all map operations for clustering, separation and regions
        mapViewModel.processMapOperations(EnumSet.of(MapOperation.CLUSTERING))

        // Check state of map polylines
        if (mapViewModel.mapPolylines != null) {
            // (no comment)
            val polylines = mapViewModel.mapPolylines
            mapViewModel.mapPolylines = null

            // Start timer to draw polylines like a roller coaster flow
            polylineAnimationTimer.start(polylines)
        }

        // Check state of itinerary polylines
        if (mapViewModel.mapItineraryPolylines != null) {
            val polylines = mapViewModel.mapItineraryPolylines
            mapViewModel.mapItineraryPolylines = null

            // Start timer to draw itinerary polylines like a roller coaster flow
            polylineAnimationTimer.itineraryStart(polylines)
        }

        // Show center position button except if the location is visible on the map
        val location = mapViewModel.currentLocation
        if (location != null) {
            // Check visible region contains current location and itinerary markers
            when {
                // Location off screen gives CENTER_POSITION. On screen with no itinerary gives
                // OFF. On screen with an itinerary moves CENTER_POSITION to TRACKING_OFF. Any
                // other mode is left as it is.
                !map.projection.visibleRegion.latLngBounds.contains(location.toLatLng()) -> {
                    setCompassMode(CompassMode.CENTER_POSITION)
                }
                // Hide compass when there is no itinerary marker
                itineraryMarkers.isNullOrEmpty() -> setCompassMode(CompassMode.OFF)
                compassMode == CompassMode.CENTER_POSITION -> {
                    setCompassMode(CompassMode.TRACKING_OFF)
                }
            }
        }
    }

    private fun onMarkerClick(marker: Marker) : Boolean {
        // The marker tag decides the action. Clusters zoom to their bounds; stations open the
        // carousel and replay their polylines. Position and itinerary markers have no tag here and
        // do nothing.
        when (val pushPin = marker.tag) {
            is ClusterPushPin -> map.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    pushPin.bounds, CoreHelper.boundsPadding))

            is StationPushPin -> {
                // Show station
                analytics.logEvent(Analytics.Event.PUSH_PIN_MAP, pushPin.brandId)

                swipeFragment.show(pushPin)

                // Re-animate polylines on click on push pin
                mapViewModel.animatePolylines(pushPin)
            }
        }

        // Returning true consumes the click, so the map does not run its default marker behaviour
        // (info window and centering). This includes markers whose tag matches neither branch.
        return true
    }

    // Location permission results handler
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Handle request permissions result in the google services location manager
        locationManager.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Notify permissions to PrivacyManager
        PrivacyManager.getInstance().onRequestPermissionsResult(this, permissions)

        when (requestCode) {
            // Tracking starts again after this permission result on Q and later.
            1000 -> {
                // Initialize tracking on Android 10 (Q) and later
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) initTracking()
            }
        }
    }

    // Application resume handler
    override fun onResume() {
        super.onResume()

        // Check google play services availability and notify if google play services are not available
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this)

        // Update analytics screen name
        analytics.setScreen(Analytics.Screen.MAP)

        // Start open app ad
        AdManager.getInstance().onActivityResume(this)

        // Start bottom ad banner
        AdManager.getInstance().start(AdManager.AdType.BOTTOM_BANNER)
    }

    // Application pause handler
    override fun onPause() {
        super.onPause()

        // Stop bottom ad view
        AdManager.getInstance().apply {
            stop(AdManager.AdType.BOTTOM_BANNER)
            // The banner view is detached on pause; showAdView attaches it again later.
            hide(AdManager.AdType.BOTTOM_BANNER) {
                // Remove ad view from parent view
                it?.let { adView -> removeFromParent(adView) }
            }
            // Pause open app ad
            onActivityPause(this@MapActivity)
        }
    }

    // Application start handler
    override fun onStart() {
        super.onStart()

        // Start google services location manager
        locationManager.startLocationUpdates()

        // Register software keyboard listener
        softKeyboardManager.register()

        // Cleared only after location updates restart.
        stopped = false
    }

    // Application stop handler
    override fun onStop() {
        super.onStop()

        // Stop google services location manager
        locationManager.stopLocationUpdates()

        // Release software keyboard listener
        softKeyboardManager.unregister()

        stopped = true
    }

    // Show account alias in the menu
    fun setAlias() {

        val aliasText = findViewById<TextView?>(R.id.alias_text)

        // Get alias from settings
        val alias = AnalyticsSettings.account.alias
        // Check alias was defined
        when {
            // Shows the alias if set. Otherwise it shows the anonymous string with its first
            // character uppercased and the rest kept, e.g. "abc" becomes "Abc". Nothing is shown
            // when the alias view is absent.
            !alias.isNullOrEmpty() -> {
                aliasText?.text = alias
            }

            // Get anonymous text
            aliasText != null -> {
                var anonymous = CoreHelper.getString(R.string.anonymous)

                // Upper case first letter
                if (anonymous.isNotEmpty())
                    anonymous = anonymous[0].uppercaseChar() + anonymous.substring(1)

                aliasText.text = anonymous
            }
        }
    }

    // On location changed handler
    fun updateLocation(location: Location) {

        // Nothing to do before the map is ready or when the location did not change
        if (!this::map.isInitialized || (
            abs(location.latitude - lastLocation.latitude) < 1e-6
            &&
            abs(location.longitude - lastLocation.longitude) < 1e-6))
        {
            // Before onMapReady every fix is dropped; onMapReady replays locationManager.location
            // instead. A fix is also ignored when both latitude and longitude moved less than 1e-6
            // degrees, about 0.11 m of latitude (1e-6 × 111,320 m).
            return
        }

        // Check compass mode enabled
        if (compassMode == CompassMode.TRACKING_ON && (lastLocation.latitude != 0.0 || lastLocation.longitude != 0.0)) {

            // Calculate bearing compass rotation angle
            val bearing = lastLocation.bearingTo(location)
            // Tracking needs a previous fix, so it is skipped while lastLocation still holds the
            // 0,0 of Location(""). The camera turns to the bearing from the previous fix to this
            // one and keeps the current zoom and tilt.
            val previousCameraPosition = map.cameraPosition

            // Update map position
            val cameraPosition = CameraPosition.Builder()
                .target(location.toLatLng())
                .bearing(bearing)
                .zoom(previousCameraPosition.zoom)
                .tilt(previousCameraPosition.tilt)
                .build()

            // (no comment)
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        }

        // Save last location update reference
        lastLocation = location

        // Start tracking location on the map when initial location is determined
        if (mapViewModel.currentLocation == null) {

            // Enable location on the map
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            )
                // GoogleMap.isMyLocationEnabled throws SecurityException without a location
                // permission, hence the coarse permission check above.
                map.isMyLocationEnabled = true

            // Set map to current region
            map.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    CoreHelper.getLatLng(location),
                    12f
                )
            )
        }

        // Update map location object reference
        mapViewModel.currentLocation = location
    }

    // New intent handler (for notifications)
    override fun onNewIntent(intent: Intent?) {
        // A notified station opens only when the drawer is closed and the list and filter are
        // hidden. listFragment and filterFragment are assigned together, so one isInitialized
        // check covers both.
        super.onNewIntent(intent)

        // Handle "gas_station_id" extra parameter
        val gasStationId = intent?.getStringExtra("gas_station_id")?.let {
            // Parameter by message notification
            UUID.fromString(it)
        }

        // Check station id is defined from message notification
        if (gasStationId != null) {

            // Check any of the fragments in view
            if (!drawerLayout.isDrawerOpen(GravityCompat.START) &&
                this::listFragment.isInitialized && !listFragment.isVisible &&
                !filterFragment.isVisible) {

                // Get station pin for selected station id
                val stationPushPin = mapViewModel.getPushPinById(gasStationId)

                // Show station view
                if (stationPushPin != null) {
                    swipeFragment.show(stationPushPin, true)
                }
            }
        }

        // Check for push pin for edit
        val pushPinForEdit = intent?.getStringExtra("push_pin")

        // Check for photo file path for edit
        val imageFileName = intent?.getStringExtra("photo_file_path")

        // Check has push pin to edit and map was initialized
        if (!pushPinForEdit.isNullOrEmpty() && this::map.isInitialized) {

            // Get inserted push pin
            val pushPin =
                Helper.getObject(
                    pushPinForEdit,
                    StationPushPin::class.java
                )

            // Close drawer layout
            drawerLayout.closeDrawers()

            // Update menu bar
            menuButton.visibility = View.GONE

            // Hide top layout
            topLayout.visibility = View.GONE

            // Hide fuel buttons
            bottomLayout.visibility = View.GONE

            // Hide swipe fragment
            if (swipeFragment.isVisible) swipeFragment.hide()

            // Center edit station on the map
            val latLng = CoreHelper.getLatLng(pushPin.location)
            // The edited station is centred at zoom 16, closer than the 12 used for the first
            // location fix.
            map.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    latLng,
                    16f
                )
            )

            // Add new pushPin to the map
            mapViewModel.addPushPin(pushPin)

            // Show edit station view
            mapViewModel.setEditPushPin(pushPin)

            // Refresh map to show push pin
            mapViewModel.refreshMap()

            // Show station fragment
            val fragmentLayout = findViewById<ViewGroup>(R.id.fragment_layout)
            // The station editor overlays the map. Menu, top and bottom layouts stay hidden until
            // the editor's close handler restores them.
            fragmentLayout.visibility = View.VISIBLE

            val fragment = StationFragment()
            fragment.pushPin = pushPin
            fragment.photoFilePath = imageFileName
            fragment.onClose = PushPinDismissAction(pushPin, this, fragmentLayout)
            // A plain commit throws if the state was already saved.
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                .add(R.id.fragment_layout, fragment)
                .commit()
        }

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }

}
