package com.lorveria.beacon2

import android.content.Context
import android.os.Build
import com.lorveria.metadata.ApiError
import com.lorveria.metadata.MetadataReporter
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region

/**
 * Ranges beacons in one region that filters on a fixed UUID; results arrive through
 * didRangeBeaconsInRegion.
 */
class BeaconRangingScanner(
    context: Context,
    private var callback: RangeCallback
) : RangeNotifier {

    interface RangeCallback {
        fun onBeaconsRanged(beacons: Collection<Beacon>?)
    }

    private val appContext: Context = context.applicationContext
    private val beaconManager = BeaconManager.getInstanceForApplication(appContext)
    private val uuidIdentifier = Identifier.parse("5774acf9-a70b-4a4c-b706-7091acb4011e")
    /**
     * The null second and third identifiers match any value, so only the UUID restricts the
     * region.
     */
    private val region = Region("SptJcdRegion", uuidIdentifier, null, null)

    private fun startRanging() {
        // Scheduled scan jobs are only enabled from Android 8 (API 26) on
        val useScheduledJobs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        beaconManager.setEnableScheduledScanJobs(useScheduledJobs)

        // Background scan intervals in milliseconds
        beaconManager.backgroundScanPeriod = 2000L
        beaconManager.backgroundBetweenScanPeriod = 11000L

        // Enables AltBeacon debug logging
        BeaconManager.setDebug(true)

        // Registers the beacon layout parser
        val sptParserString = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"
        // The layout must be registered before ranging starts, or matching frames are not parsed
        // as beacons.
        beaconManager.beaconParsers.add(BeaconParser().setBeaconLayout(sptParserString))

        // The notifier is added before ranging starts so that no ranging result is missed.
        beaconManager.addRangeNotifier(this)
        beaconManager.startRangingBeacons(region)
    }

    // Forwards the ranged beacons to the callback and reports any failure as metadata.
    override fun didRangeBeaconsInRegion(beacons: Collection<Beacon>?, region: Region?) {
        // A null collection is dropped, but an empty one is still forwarded.
        if (beacons == null) return
        // Exceptions from the callback are caught and reported as an ApiError, so they never reach
        // the beacon manager.
        try {
            callback.onBeaconsRanged(beacons)
        } catch (e: Exception) {
            MetadataReporter(appContext).report(
                appContext,
                ApiError("Android RangingScanner, $e")
            )
        }
    }

    // Stop the scanner
    fun stopRanging() {
        // This stops ranging for this region only; the notifier stays registered.
        beaconManager.stopRangingBeacons(region)
    }

    // Start the scanner
    fun start() {
        startRanging()
    }
}
