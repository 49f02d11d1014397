/*
 * Runs a new station search centred on the map camera's current target, after clearing the
 * refreshing flag and logging the refresh.
 */
package com.veltania.gasnow.activities

import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.utilities.Analytics

internal class RefreshMapAction(private val activity: MapActivity): () -> Unit {

    override fun invoke() {
        refreshMapSearch()
    }

    private fun refreshMapSearch() {
        activity.refreshing = false
        activity.analytics.logEvent(Analytics.Event.REFRESH_MAP)
        activity.mapViewModel.search(CoreHelper.getLocation(activity.map.cameraPosition.target))
    }
}
