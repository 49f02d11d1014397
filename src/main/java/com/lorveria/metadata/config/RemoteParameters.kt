/*
 * Keeps the remote configuration in one private preferences file, which a set of typed setting
 * wrappers built once in init all share. A single process-wide instance comes from getInstance,
 * created under a lock on first use with the first caller's context. updateFromResponse parses a
 * server reply with JsonConfigParser and hands the same flat map to each wrapper in turn. Each
 * wrapper writes only the keys it recognises, so one reply can update any subset of settings.
 */
package com.lorveria.metadata.config

import android.content.Context
import android.content.SharedPreferences
import com.lorveria.metadata.config.beacon.BeaconSettings
import com.lorveria.metadata.config.beacon.ConfigChannelPreferences
import com.lorveria.metadata.config.beacon.ConsentSettings
import com.lorveria.metadata.config.beacon.DepartmentCallbackSettings
import com.lorveria.metadata.config.beacon.DeviceSettings
import com.lorveria.metadata.config.beacon.DialogWaitPreferences
import com.lorveria.metadata.config.beacon.ErrorSettings
import com.lorveria.metadata.config.beacon.FilterPreferences
import com.lorveria.metadata.config.beacon.KairosSettings
import com.lorveria.metadata.config.beacon.LocationPreferences
import com.lorveria.metadata.config.beacon.LogsPreferences
import com.lorveria.metadata.config.beacon.PlaceSettings
import com.lorveria.metadata.config.beacon.VisitSettings
import com.lorveria.metadata.session.SessionData
import org.json.JSONObject

class RemoteParameters(context: Context) {
    /**
     * Mode 0 is Context.MODE_PRIVATE. Every wrapper reads and writes this same file, so key names
     * must stay distinct across them.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences("sptRemoteParameters", 0)

    val generalSettings: DeviceSettings
    val consentSettings: ConsentSettings
    /**
     * Declared as SessionData but filled with a LogsPreferences, which therefore must be a
     * SessionData. Callers see only the SessionData members.
     */
    val eventStore: SessionData
    val scanSettings: LocationPreferences
    val serverSettings: VisitSettings
    val locationSettings: FilterPreferences
    val trackingSettings: PlaceSettings
    val departmentCallbackSettings: DepartmentCallbackSettings
    val proximitySettings: ConfigChannelPreferences
    val notificationSettings: DialogWaitPreferences
    val beaconSettings: BeaconSettings
    val campaignSettings: ErrorSettings
    val uploadSettings: KairosSettings

    init {
        generalSettings = DeviceSettings(preferences)
        consentSettings = ConsentSettings(preferences)
        eventStore = LogsPreferences(preferences)
        scanSettings = LocationPreferences(preferences)
        serverSettings = VisitSettings(preferences)
        locationSettings = FilterPreferences(preferences)
        trackingSettings = PlaceSettings(preferences)
        departmentCallbackSettings = DepartmentCallbackSettings(preferences)
        proximitySettings = ConfigChannelPreferences(preferences)
        notificationSettings = DialogWaitPreferences(preferences)
        beaconSettings = BeaconSettings(preferences)
        campaignSettings = ErrorSettings(preferences)
        uploadSettings = KairosSettings(preferences)
    }

    fun updateFromResponse(jsonResponse: JSONObject) {
        // A null map from an empty reply or empty config leaves every stored setting untouched.
        // Wrappers run in this order and each persists its own keys, so an exception thrown by
        // one, such as a failed Int cast, stops the later ones while earlier writes remain.
        JsonConfigParser.parseConfig(jsonResponse)?.let { configMap ->
            generalSettings.updateFromConfig(configMap)
            consentSettings.applyConfig(configMap)
            eventStore.putExtras(configMap)
            scanSettings.applyConfig(configMap)
            serverSettings.updateFromConfig(configMap)
            locationSettings.applyConfig(configMap)
            trackingSettings.updateFromConfig(configMap)
            departmentCallbackSettings.applyConfig(configMap)
            proximitySettings.applyConfig(configMap)
            notificationSettings.applyConfig(configMap)
            beaconSettings.applyConfig(configMap)
            campaignSettings.updateFromConfig(configMap)
            uploadSettings.updateFromConfig(configMap)
        }
    }

    companion object factory {
        @Volatile
        private var instance: RemoteParameters? = null

        /**
         * Double-checked locking: once set, the unlocked volatile read returns quickly, and the
         * second check inside synchronized keeps two racing threads from building two instances.
         */
        fun getInstance(context: Context): RemoteParameters =
            instance ?: synchronized(this) {
                instance ?: create(context).also { instance = it }
            }

        private fun create(context: Context): RemoteParameters =
            RemoteParameters(context)

    }
}
