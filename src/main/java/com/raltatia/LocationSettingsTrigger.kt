package com.raltatia

import com.raltatia.sdk.data.trigger.LocationSettingsTriggerType
import com.raltatia.sdk.data.trigger.TriggerType

class LocationSettingsTrigger(
    private val locationSettingsTriggerType: LocationSettingsTriggerType,
    val dataSource: LocationSettingsSource
) : Trigger(dataSource) {

    /**
     * Taken from the settings trigger type, so this one class serves all four variants.
     */
    override val triggerType: TriggerType = locationSettingsTriggerType.triggerType

    /**
     * Location not enabled, but SHOULD START ANYWAY
     * Location not enabled, and SHOULD NOT START.
     * Location enabled and we should start.
     * Location enabled and we should not start.
     */
    override fun shouldExecute(): Boolean {
        // The MANDATORY types check the current locationUsable status: ENABLED needs it true and
        // DISABLED needs it false. The OPTIONAL types always run, whatever the setting.
        return when (locationSettingsTriggerType) {
            LocationSettingsTriggerType.LOCATION_ENABLED_MANDATORY -> {
                dataSource.locationSettingsRepository.getStatus().locationUsable
            }
            LocationSettingsTriggerType.LOCATION_ENABLED_OPTIONAL -> {
                true
            }
            LocationSettingsTriggerType.LOCATION_DISABLED_OPTIONAL -> {
                true
            }
            LocationSettingsTriggerType.LOCATION_DISABLED_MANDATORY -> {
                !dataSource.locationSettingsRepository.getStatus().locationUsable
            }
        }
    }
}
