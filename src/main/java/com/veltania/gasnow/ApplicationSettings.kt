/*
 * Singleton that holds the app's user preferences and server-supplied configuration as properties,
 * and refreshes that configuration at startup. Most properties use a nullable backing field: null
 * means "not read yet", the getter fills it from PreferenceHelper or UserPreferenceHelper on first
 * access, and the setter writes through to storage and then updates the cache. The list properties
 * applications, faqs and settingsItems are read from configuration and kept in memory once they
 * are filled. initialize waits for the analytics location, queries ConfigurationRequest when the
 * refresh period has passed, merges and saves the result, then downloads missing application
 * images into FileCacheManager and notifies the listener.
 */
package com.veltania.gasnow

import android.location.Location
import android.provider.Settings
import android.util.Log

import com.veltania.adnow.AnalyticsManager
import com.veltania.adnow.AnalyticsSettings
import com.veltania.adnow.cache.FileCacheManager
import com.veltania.adnow.entities.DevicePlatform
import com.veltania.adnow.utilities.Helper
import com.veltania.adnow.utilities.PreferenceHelper
import com.veltania.adnow.utilities.SSLHelper
import com.veltania.adnow.utilities.ServerException
import com.veltania.adnow.utilities.UserPreferenceHelper
import com.veltania.core.entities.Application
import com.veltania.core.entities.ApplicationType
import com.veltania.core.entities.ApplicationUpdateState
import com.veltania.core.entities.Faq
import com.veltania.core.utilities.CoreHelper
import com.veltania.core.utilities.MessageManager
import com.veltania.gasnow.entities.Brand
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.Favorite
import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.entities.Notification
import com.veltania.gasnow.entities.SettingsItem
import com.veltania.gasnow.entities.Vehicle
import com.veltania.gasnow.entities.VehicleType
import com.veltania.gasnow.requests.ConfigurationRequest

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.GZIPInputStream

import javax.net.ssl.HttpsURLConnection

import kotlin.Lazy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ApplicationSettings {
    /**
     * Tag used when fetchResourceBytes logs failed resource attempts.
     */
    private val logTag: String = ApplicationSettings::class.java.simpleName

    /**
     * The array is built once, on the first read of dieselPlusBrands. Every caller gets the same
     * mutable array instance.
     */
    private val dieselPlusBrandsLazy: Lazy<Array<Brand>> = lazy {
        arrayOf(Brand.TOTAL, Brand.TOTAL_ACCESS, Brand.BP, Brand.SHELL, Brand.ESSO, Brand.ELAN, Brand.LECLERC, Brand.CARREFOUR, Brand.GEANT, Brand.CORA, Brand.AUCHAN)
    }

    val dieselPlusBrands: Array<Brand> get() {
        return dieselPlusBrandsLazy.value
    }

    /**
     * A field value of 0 means "not loaded". A stored 0 or a missing key falls back to 20, so
     * after setting 0 the next read of this field gives 0 and returns 20.
     */
    var alertRadius: Int = 0
        get() {
            if (field == 0) {
                field = PreferenceHelper.loadInt("alertRadius")
                if (field == 0) {
                    field = 20
                }
            }
            return field
        }
        set(alertRadius) {
            // The write is skipped when the value equals the cached field. If the getter was never
            // called, the comparison is against 0, not against the stored value.
            if (alertRadius != field) {
                PreferenceHelper.saveInt("alertRadius", alertRadius)
                field = alertRadius
            }
        }

    /**
     * Stays null until configuration yields a non-empty list, so an empty result is retried on the
     * next read.
     */
    private var _applications: List<Application>? = null

    val applications: List<Application>
        get() {
            if (_applications == null) {
                if (configuration.applicationInfo != null) {
                    var applications: List<Application>? = configuration.applicationInfo.applications
                    // Filtering runs only when the country is known, because countryCodeMatches
                    // dereferences isoCountryCode with !!. For example, with country "FR", an
                    // application listing ["DE","**"] is kept and one listing ["DE"] is dropped.
                    if (applications != null && isoCountryCode != null) {
                        applications = Helper.filter(applications) { application -> applicationMatchesCountry(application) } as List<Application>
                    }
                    // An empty list is not cached, so a later read can pick up applications once a
                    // configuration refresh supplies them.
                    if (applications != null && applications.isNotEmpty()) {
                        _applications = applications
                    }
                }
            }
            return _applications ?: emptyList()
        }

    /**
     * Same pattern as the other Boolean settings: null until first read, and false when nothing is
     * stored.
     */
    private var _avoidFerries: Boolean? = null

    var avoidFerries: Boolean
        get() {
            if (_avoidFerries == null) {
                _avoidFerries = PreferenceHelper.loadBoolean("avoidFerries") ?: false
            }
            // The !! cannot fail, because the branch above always assigns a non-null value.
            return _avoidFerries!!
        }
        set(avoidFerries) {
            PreferenceHelper.saveBoolean("avoidFerries", avoidFerries)
            _avoidFerries = avoidFerries
        }

    private var _avoidHighways: Boolean? = null

    var avoidHighways: Boolean
        get() {
            if (_avoidHighways == null) {
                _avoidHighways = PreferenceHelper.loadBoolean("avoidHighways") ?: false
            }
            return _avoidHighways!!
        }
        set(avoidHighways) {
            PreferenceHelper.saveBoolean("avoidHighways", avoidHighways)
            _avoidHighways = avoidHighways
        }

    private var _avoidTollRoads: Boolean? = null

    var avoidTollRoads: Boolean
        get() {
            if (_avoidTollRoads == null) {
                _avoidTollRoads = PreferenceHelper.loadBoolean("avoidTollRoads") ?: false
            }
            return _avoidTollRoads!!
        }
        set(avoidTollRoads) {
            PreferenceHelper.saveBoolean("avoidTollRoads", avoidTollRoads)
            _avoidTollRoads = avoidTollRoads
        }

    private var _configuration: ConfigurationInfo? = null

    var configuration: ConfigurationInfo
        get() {
            if (_configuration == null) {
                // When nothing is stored, a default ConfigurationInfo is used. Its date and
                // frequency decide whether initialize queries the server.
                _configuration = PreferenceHelper.loadObject("configurationInfo", ConfigurationInfo::class.java) ?: ConfigurationInfo()
            }
            return _configuration!!
        }
        set(configuration) {
            // The whole object is persisted on every assignment, including the assignment made at
            // the end of initialize.
            PreferenceHelper.saveObject("configurationInfo", configuration)
            _configuration = configuration
        }

    private var _consentQueryDate: Date? = null

    var consentQueryDate: Date
        get() {
            if (_consentQueryDate == null) {
                // Stored as epoch milliseconds. Whatever loadLong returns for an absent key
                // becomes the Date.
                _consentQueryDate = Date(PreferenceHelper.loadLong("consentQueryDate"))
            }
            return _consentQueryDate!!
        }
        set(date) {
            PreferenceHelper.saveLong("consentQueryDate", date.time)
            _consentQueryDate = date
        }

    private var _faqs: List<Faq>? = null

    val faqs: List<Faq>
        get() {
            if (_faqs == null) {
                val faqsInfo = configuration.faqsInfo
                // Cached only once faqsInfo carries a list. Until then each read checks
                // configuration again.
                if (faqsInfo != null && faqsInfo.faqs != null) {
                    _faqs = faqsInfo.faqs
                }
            }
            return _faqs ?: emptyList()
        }

    private var _favoriteIds: List<UUID>? = null

    /**
     * Built from favorites on first read. The favorites setter resets this cache so it is rebuilt.
     * Assigning here replaces only the ID list and leaves favorites and storage untouched.
     */
    var favoriteIds: List<UUID>
        get() {
            if (_favoriteIds == null) {
                val ids = ArrayList<UUID>()
                for (favorite in favorites) {
                    // A favorite whose id repeats adds the same UUID twice; no de-duplication is
                    // done.
                    ids.add(favorite.id)
                }
                _favoriteIds = ids
            }
            return _favoriteIds!!
        }
        set(value) {
            _favoriteIds = value
        }

    private var _favorites: MutableList<Favorite>? = null

    var favorites: MutableList<Favorite>
        get() {
            if (_favorites == null) {
                // Favorites are read first from the user-scoped store.
                _favorites = UserPreferenceHelper.loadList("favoriteStations", Favorite::class.java)
                if (_favorites == null) {
                    // If the user store has no list, a list saved under the same key by
                    // PreferenceHelper is moved over. The old key is cleared before the copy, so
                    // it is migrated only once.
                    val favorites: MutableList<Favorite>? = PreferenceHelper.loadList("favoriteStations", Favorite::class.java)
                    if (favorites != null) {
                        PreferenceHelper.saveList("favoriteStations", null)
                        UserPreferenceHelper.saveList("favoriteStations", favorites)
                        _favorites = favorites
                    }
                }
                if (_favorites == null) {
                    // The empty default is not persisted until the setter runs. Changes made in
                    // place to the returned list are not saved and are not reflected in a cached
                    // favoriteIds.
                    _favorites = ArrayList()
                }
            }
            return _favorites!!
        }
        set(favorites) {
            UserPreferenceHelper.saveList("favoriteStations", favorites)
            _favorites = favorites
            _favoriteIds = null
        }

    /**
     * Same load-or-default scheme as alertRadius, with 1500 as the fallback for a stored 0.
     */
    var itineraryRadius: Int = 0
        get() {
            if (field == 0) {
                field = PreferenceHelper.loadInt("itineraryRadius")
                if (field == 0) {
                    field = 1500
                }
            }
            return field
        }
        set(itineraryRadius) {
            if (itineraryRadius != field) {
                PreferenceHelper.saveInt("itineraryRadius", itineraryRadius)
                field = itineraryRadius
            }
        }

    private var _listIndex: Int? = null

    var listIndex: Int
        get() {
            if (_listIndex == null) {
                // No default is substituted, so whatever loadInt returns for a missing key is used
                // as the index.
                _listIndex = PreferenceHelper.loadInt("listIndex")
            }
            return _listIndex!!
        }
        set(listIndex) {
            PreferenceHelper.saveInt("listIndex", listIndex)
            _listIndex = listIndex
        }

    private var _shouldRequestBackgroundLocation: Boolean? = null

    var shouldRequestBackgroundLocation: Boolean
        get() {
            if (_shouldRequestBackgroundLocation == null) {
                // Defaults to true, so the request is considered needed until a false is stored.
                _shouldRequestBackgroundLocation = PreferenceHelper.loadBoolean("shouldRequestBackgroundLocation") ?: true
            }
            return _shouldRequestBackgroundLocation!!
        }
        set(value) {
            PreferenceHelper.saveBoolean("shouldRequestBackgroundLocation", value)
            _shouldRequestBackgroundLocation = value
        }

    private var _isChartOn: Boolean? = null

    var isChartOn: Boolean
        get() {
            if (_isChartOn == null) {
                _isChartOn = PreferenceHelper.loadBoolean("isChartOn") ?: false
            }
            return _isChartOn!!
        }
        set(chartOn) {
            PreferenceHelper.saveBoolean("isChartOn", chartOn)
            _isChartOn = chartOn
        }

    private var _isDeviceThemeOn: Boolean? = null

    var isDeviceThemeOn: Boolean
        get() {
            if (_isDeviceThemeOn == null) {
                // Defaults to true when nothing is stored.
                _isDeviceThemeOn = PreferenceHelper.loadBoolean("isDeviceThemeOn") ?: true
            }
            return _isDeviceThemeOn!!
        }
        set(isDeviceThemeOn) {
            PreferenceHelper.saveBoolean("isDeviceThemeOn", isDeviceThemeOn)
            _isDeviceThemeOn = isDeviceThemeOn
        }

    private var _isHistoryOn: Boolean? = null

    var isHistoryOn: Boolean
        get() {
            if (_isHistoryOn == null) {
                _isHistoryOn = PreferenceHelper.loadBoolean("isHistoryOn") ?: false
            }
            return _isHistoryOn!!
        }
        set(historyOn) {
            PreferenceHelper.saveBoolean("isHistoryOn", historyOn)
            _isHistoryOn = historyOn
        }

    private var _isLandscapeModeOn: Boolean? = null

    var isLandscapeModeOn: Boolean
        get() {
            if (_isLandscapeModeOn == null) {
                // The stored preference defaults to true, but the getter also requires the system
                // auto-rotate setting.
                _isLandscapeModeOn = PreferenceHelper.loadBoolean("isLandscapeModeOn") ?: true
            }
            var isAutoRotateOn = false
            try {
                // ACCELEROMETER_ROTATION equals 1 when auto-rotate is enabled. A missing setting
                // is treated as off.
                if (Settings.System.getInt(CoreHelper.getContext().contentResolver, Settings.System.ACCELEROMETER_ROTATION) == 1) {
                    isAutoRotateOn = true
                }
            } catch (ex: Settings.SettingNotFoundException) {
                // Ignore
            }
            // For example, preference true with auto-rotate at 0 returns false. The setter stores
            // only the preference, so a read can differ from the value just set.
            return isAutoRotateOn && _isLandscapeModeOn!!
        }
        set(landscapeModeOn) {
            PreferenceHelper.saveBoolean("isLandscapeModeOn", landscapeModeOn)
            _isLandscapeModeOn = landscapeModeOn
        }

    private var _isSoundOn: Boolean? = null

    var isSoundOn: Boolean
        get() {
            if (_isSoundOn == null) {
                _isSoundOn = PreferenceHelper.loadBoolean("isSoundOn") ?: true
            }
            return _isSoundOn!!
        }
        set(soundOn) {
            PreferenceHelper.saveBoolean("isSoundOn", soundOn)
            _isSoundOn = soundOn
        }

    private var _isStandbyOn: Boolean? = null

    var isStandbyOn: Boolean
        get() {
            if (_isStandbyOn == null) {
                _isStandbyOn = PreferenceHelper.loadBoolean("isStandbyOn") ?: true
            }
            return _isStandbyOn!!
        }
        set(standbyOn) {
            PreferenceHelper.saveBoolean("isStandbyOn", standbyOn)
            _isStandbyOn = standbyOn
        }

    private var _isSwipeModeClosest: Boolean? = null

    var isSwipeModeClosest: Boolean
        get() {
            if (_isSwipeModeClosest == null) {
                _isSwipeModeClosest = PreferenceHelper.loadBoolean("isSwipeModeClosest") ?: true
            }
            return _isSwipeModeClosest!!
        }
        set(swipeModeClosest) {
            PreferenceHelper.saveBoolean("isSwipeModeClosest", swipeModeClosest)
            _isSwipeModeClosest = swipeModeClosest
        }

    private var _isVibrateOn: Boolean? = null

    var isVibrateOn: Boolean
        get() {
            if (_isVibrateOn == null) {
                _isVibrateOn = PreferenceHelper.loadBoolean("isVibrateOn") ?: true
            }
            return _isVibrateOn!!
        }
        set(vibrateOn) {
            PreferenceHelper.saveBoolean("isVibrateOn", vibrateOn)
            _isVibrateOn = vibrateOn
        }

    private var _notification: Notification? = null

    var notification: Notification
        get() {
            if (_notification == null) {
                // The fallback has a random UUID and is not saved until the setter runs, so each
                // process that finds nothing stored creates a new id.
                _notification = PreferenceHelper.loadObject("notification", Notification::class.java) ?: Notification(UUID.randomUUID(), "", emptyList(), false, false)
            }
            return _notification!!
        }
        set(notification) {
            PreferenceHelper.saveObject("notification", notification)
            _notification = notification
        }

    private var _acknowledgements: Set<String>? = null

    var acknowledgements: Set<String>
        get() {
            if (_acknowledgements == null) {
                // An absent set becomes an empty set in memory; nothing is written.
                _acknowledgements = PreferenceHelper.loadStringSet("acknowledgements") ?: emptySet()
            }
            return _acknowledgements!!
        }
        set(acknowledgements) {
            PreferenceHelper.saveStringSet("acknowledgements", acknowledgements)
            _acknowledgements = acknowledgements
        }

    private var _date: Date? = null

    val date: Date
        get() {
            if (_date == null) {
                // Captured on the first read and never reset, so it stays fixed for the life of
                // the process.
                _date = Date()
            }
            return _date!!
        }

    /**
     * Same zero-means-unloaded scheme as alertRadius, with a fallback of 20.
     */
    var searchRadius: Int = 0
        get() {
            if (field == 0) {
                field = PreferenceHelper.loadInt("searchRadius")
                if (field == 0) {
                    field = 20
                }
            }
            return field
        }
        set(searchRadius) {
            if (searchRadius != field) {
                PreferenceHelper.saveInt("searchRadius", searchRadius)
                field = searchRadius
            }
        }

    private var _isKilometerUnit: Boolean? = null

    var isKilometerUnit: Boolean
        get() {
            if (_isKilometerUnit == null) {
                // Defaults to true. The legacy migration in the vehicle getter clears this key,
                // which brings back the default.
                _isKilometerUnit = PreferenceHelper.loadBoolean("isKilometerUnit") ?: true
            }
            return _isKilometerUnit!!
        }
        set(value) {
            PreferenceHelper.saveBoolean("isKilometerUnit", value)
            _isKilometerUnit = value
        }

    private var _shouldRequestRemoveAd: Boolean? = null

    var shouldRequestRemoveAd: Boolean
        get() {
            if (_shouldRequestRemoveAd == null) {
                // Defaults to true when nothing is stored.
                _shouldRequestRemoveAd = PreferenceHelper.loadBoolean("shouldRequestRemoveAd") ?: true
            }
            return _shouldRequestRemoveAd!!
        }
        set(shouldRequestRemoveAd) {
            PreferenceHelper.saveBoolean("shouldRequestRemoveAd", shouldRequestRemoveAd)
            _shouldRequestRemoveAd = shouldRequestRemoveAd
        }

    private var _settingsItems: List<SettingsItem>? = null

    val settingsItems: List<SettingsItem>
        get() {
            if (_settingsItems == null) {
                val settingsInfo = configuration.settingsInfo
                if (settingsInfo != null && settingsInfo.settingsItems != null) {
                    // Items whose brand is NOT_DEFINED are dropped. Once settingsInfo has items,
                    // the filtered list is kept even if the filter leaves it empty.
                    _settingsItems = Helper.filter(settingsInfo.settingsItems) { item -> settingsItemHasBrand(item) }
                }
            }
            return _settingsItems ?: emptyList()
        }

    private var _vehicle: Vehicle? = null

    var vehicle: Vehicle
        get() {
            if (_vehicle == null) {
                // The stored value is an index into vehicles, written by the setter below.
                val loadInt = PreferenceHelper.loadInt("vehicle")
                val items = vehicles
                // For example, stored index 3 with two vehicles falls through to items[0]. The
                // legacy branch runs only when there are no vehicles at all.
                if (loadInt < items.size) {
                    _vehicle = items[loadInt]
                }
                else if (items.isNotEmpty()) {
                    _vehicle = items[0]
                }
                else {
                    // Legacy path: a single vehicle is rebuilt from the older gasType, tankLiters
                    // and favorites keys.
                    val type = FuelType.values()[PreferenceHelper.loadInt("gasType")]
                    val tankLiters = PreferenceHelper.loadInt("tankLiters").toUInt()
                    val favoriteIds = PreferenceHelper.loadStringSet("favorites")
                    // An undefined fuel type or a zero tank size gives a plain CAR instead of
                    // carrying over incomplete data.
                    _vehicle = if (type === FuelType.NOT_DEFINED || tankLiters == 0u) {
                        Vehicle(VehicleType.CAR)
                    }
                    else {
                        Vehicle(type, tankLiters, favoriteIds)
                    }
                    // The legacy keys are reset so this migration does not run again on a later
                    // start.
                    PreferenceHelper.saveStringSet("favorites", null)
                    PreferenceHelper.saveBoolean("isKilometerUnit", null)
                    PreferenceHelper.saveInt("gasType", 0)
                    PreferenceHelper.saveInt("tankLiters", 0)
                    PreferenceHelper.saveBoolean("isPriceOnMapOn", false)
                    PreferenceHelper.saveBoolean("isPriceLevelOnMapOn", false)
                    PreferenceHelper.saveBoolean("isDisableStandbyOn", false)
                    PreferenceHelper.saveBoolean("configurationInfo", null)
                    // The rebuilt vehicle is persisted as a one-element list through the vehicles
                    // setter.
                    vehicles = listOf(_vehicle!!)
                }
            }
            return _vehicle!!
        }
        set(vehicle) {
            val items = vehicles
            // A vehicle not in the list stores index 0, while _vehicle still holds the passed
            // object. After a restart, the getter then returns vehicles[0].
            var index = items.indexOf(vehicle)
            if (index < 0) index = 0
            PreferenceHelper.saveInt("vehicle", index)
            _vehicle = vehicle
        }

    private var _vehicles: List<Vehicle>? = null

    var vehicles: List<Vehicle>
        get() {
            if (_vehicles == null) {
                // Loaded from the user-scoped store first, with the same one-time migration from
                // PreferenceHelper that favorites uses.
                _vehicles = UserPreferenceHelper.loadList("vehicles", Vehicle::class.java)
                if (_vehicles == null) {
                    val vehicles: MutableList<Vehicle>? = PreferenceHelper.loadList("vehicles", Vehicle::class.java)
                    if (vehicles != null) {
                        PreferenceHelper.saveList("vehicles", null)
                        UserPreferenceHelper.saveList("vehicles", vehicles)
                        _vehicles = vehicles
                    }
                }
            }
            // Nothing is cached when neither store has a list, so each read checks storage again
            // and returns an empty list.
            return _vehicles ?: emptyList()
        }
        set(vehicles) {
            UserPreferenceHelper.saveList("vehicles", vehicles)
            _vehicles = vehicles
        }

    /**
     * Checks the minimum version first. For example, with installed 2.0, minimum 2.1 and latest
     * 3.0, the result is REQUIRED. With installed 2.5, it is AVAILABLE unless isUpdateRequired is
     * set.
     */
    val updateState: ApplicationUpdateState get() {
        val configurationInfo = configuration.applicationInfo
        if (configurationInfo != null) {
            if (Helper.compareVersion(Helper.getVersionAndCode(), configurationInfo.minApplicationVersion) < 0) {
                return ApplicationUpdateState.REQUIRED
            }
            if (Helper.compareVersion(Helper.getVersionAndCode(), configurationInfo.applicationVersion) < 0) {
                return if (configurationInfo.isUpdateRequired) ApplicationUpdateState.REQUIRED else ApplicationUpdateState.AVAILABLE
            }
        }
        // NOT_DEFINED covers both "no application info" and "already up to date".
        return ApplicationUpdateState.NOT_DEFINED
    }

    val isoCountryCode: String? get() {
        // Comes from the analytics location. It is null until that location has resolved a
        // country, which also turns off application filtering.
        val locationInfo = AnalyticsSettings.locationInfo
        return locationInfo?.countryCode
    }

    val platforms: List<DevicePlatform>? get() {
        return configuration.applicationInfo?.platforms
    }

    val productIds: Map<String, Int> get() {
        // A new map is built on every read. It maps both product identifiers to 12.
        return object : HashMap<String, Int>() {
            init {
                put("com.veltania.gasnow.1_year", 12)
                put("com.veltania.gasnow.1_year_", 12)
            }
        }
    }

    /**
     * Only images missing from FileCacheManager are fetched. Each one runs in its own coroutine,
     * so the method returns before any download finishes.
     */
    private fun downloadApplicationImages() {
        for (application in applications) {
            val fileName: String = application.imageFileName
            if (!FileCacheManager.containsFile(fileName)) {
                CoroutineScope(Dispatchers.Main).launch {
                    runCatching {
                        // Errors from the request, including a ServerException from the primary
                        // URL, end up in onFailure.
                        fetchResourceBytes(application.applicationType, Locale.getDefault().language)
                    }.onSuccess { res ->
                        if (res != null) {
                            try {
                                FileCacheManager.getOutputFile(fileName).use { it.write(res) }
                                // Registered with an expiry 30 days from now. On a write error,
                                // the partly written file is deleted.
                                FileCacheManager.addFile(fileName, Helper.addDays(Date(), 30))
                            } catch (ex: IOException) {
                                FileCacheManager.deleteFile(fileName)
                            }
                        }
                    }.onFailure { ex ->
                        FileCacheManager.deleteFile(fileName)
                    }
                }
            }
        }
    }

    /**
     * Tries each URL in RESOURCE_API_URLS in order on the IO dispatcher. Each URL is a format
     * string filled with the application type value and the language. The first 200 or 304
     * response ends the loop.
     */
    private suspend fun fetchResourceBytes(applicationType: ApplicationType, language: String): ByteArray? {
        var res: ByteArray? = null
        withContext(Dispatchers.IO) {
            for (resourceApiUrl in Consts.RESOURCE_API_URLS) {
                val url = URL(String.format(Locale.US, resourceApiUrl, applicationType.value, language))
                val connection = url.openConnection() as HttpsURLConnection
                try {
                    connection.sslSocketFactory = SSLHelper.sslSocketFactory
                    connection.connectTimeout = 10000
                    connection.readTimeout = 60000
                    // Asks for gzip, so the body may need to be decompressed below.
                    connection.setRequestProperty("Accept-Encoding", "gzip")
                    val responseCode = connection.responseCode
                    when (responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            val encoding = connection.getHeaderField("Content-Encoding")
                            // The body is decompressed only when the server labels it gzip;
                            // otherwise the raw bytes are read.
                            res = if (encoding != null && encoding == "gzip") {
                                val inputStream: InputStream = GZIPInputStream(connection.inputStream)
                                val outputStream = ByteArrayOutputStream()
                                inputStream.copyTo(outputStream)
                                val res = outputStream.toByteArray()
                                outputStream.close()
                                res
                            } else {
                                connection.inputStream.readBytes()
                            }
                            // After a 200 response, the input stream is closed before the loop
                            // stops.
                            connection.inputStream.close()
                            break
                        }
                        // 304 stops the search and leaves res null, so the caller writes nothing.
                        HttpURLConnection.HTTP_NOT_MODIFIED -> break
                        else -> {
                            // Only RESOURCE_API_URL propagates the error, other urls are skipped
                            if (resourceApiUrl == Consts.RESOURCE_API_URL) {
                                // The ServerException is caught by the catch block below, logged,
                                // and rethrown there because the URL is the primary one.
                                throw ServerException("Invalid response code!", connection.responseCode)
                            }
                        }
                    }
                }
                catch (ex: Exception) {
                    // Failures on non-primary URLs are only logged, and the loop moves on to the
                    // next URL.
                    Log.v(logTag, ex.localizedMessage ?: "")
                    // Only RESOURCE_API_URL propagates the error, other urls are skipped
                    if (resourceApiUrl == Consts.RESOURCE_API_URL) {
                        throw ex
                    }
                }
                finally {
                    // Runs on every path, including break and rethrow, so each attempt releases
                    // its connection.
                    connection.disconnect()
                }
            }
        }
        return res
    }

    private fun applicationMatchesCountry(application: Application): Boolean {
        return CoreHelper.any(application.countryCodes) { countryCode -> countryCodeMatches(countryCode) }
    }

    private fun countryCodeMatches(countryCode: String?): Boolean {
        // "**" matches any country. The !! relies on the caller checking isoCountryCode first, as
        // the applications getter does.
        return countryCode == "**" || countryCode.equals(isoCountryCode!!, ignoreCase = true)
    }

    private fun settingsItemHasBrand(settingsItem: SettingsItem): Boolean {
        // Used to filter settingsItems, so only items tied to a real brand are shown.
        return settingsItem.brand != Brand.NOT_DEFINED
    }

    fun initialize(location: Location?, listener: InitializationListener?) {
        // Configuration is refreshed only after analytics location initialization succeeds,
        // because filtering depends on the resolved country.
        AnalyticsManager.getInstance().initializeLocation(location) { analyticsException ->
            if (analyticsException == null) {
                val info = configuration
                // For example, with a last refresh 5 days ago and a frequency of 7, the query is
                // skipped; at 7 days it runs.
                if (Helper.getElapsedDays(info.date, Date()) >= info.frequency) {
                    CoroutineScope(Dispatchers.Main).launch {
                        runCatching {
                            // Receives the current info and may return null, in which case the
                            // stored configuration is kept unchanged.
                            ConfigurationRequest.query(info)
                        }.onSuccess { cfgInfo ->
                            if (cfgInfo != null) {
                                // Only sections the response contains replace the stored ones, so
                                // a partial response keeps the older data for the rest.
                                if (cfgInfo.applicationInfo != null) {
                                    info.applicationInfo = cfgInfo.applicationInfo
                                }
                                if (cfgInfo.settingsInfo != null) {
                                    info.settingsInfo = cfgInfo.settingsInfo
                                }
                                if (cfgInfo.faqsInfo != null) {
                                    info.faqsInfo = cfgInfo.faqsInfo
                                }
                                if (cfgInfo.messages != null) {
                                    // Messages are merged rather than replaced.
                                    info.messages = MessageManager.mergeMessages(info.messages, cfgInfo.messages)
                                }
                                // frequency and date are always updated, which restarts the
                                // refresh period.
                                info.frequency = cfgInfo.frequency
                                info.date = Date()
                                // Assigning the property runs its setter and persists the merged
                                // configuration.
                                configuration = info
                            }
                            // Images are downloaded even when the query returned null, using
                            // whatever applications are cached.
                            downloadApplicationImages()
                            listener?.onInitialized(null)
                        }.onFailure { ex ->
                            if (listener != null) {
                                // Non-Exception throwables are wrapped so the listener always
                                // receives an Exception.
                                listener.onInitialized(ex as? Exception ?: Exception(ex))
                            }
                        }
                    }
                }
                else {
                    downloadApplicationImages()
                    listener?.onInitialized(null)
                }
            }
            else {
                // An analytics failure is passed on directly, with no configuration refresh and no
                // image download.
                listener?.onInitialized(analyticsException)
            }
        }
    }

    /**
     * onInitialized receives null on success or the exception that stopped initialization.
     */
    interface InitializationListener {
        fun onInitialized(exception: Exception?)
    }
}
