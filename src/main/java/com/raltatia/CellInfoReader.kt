/*
 * Exposes readings of the serving cell, SIM and network for one subscription, taken from
 * TelephonyManager, a phone-state holder and a shared cells-info cache. Most cell getters follow
 * one path: the cellsInfo property returns a cached list or refetches it through
 * CellsInfoRepository under a lock, a find helper picks the first registered cell of the wanted
 * radio type, and the getter reads one field from that cell's identity or signal strength. Each
 * getter checks the API level through DeviceSdk first. It returns null, -1 or an unknown constant
 * when the level is too low, the manager is absent or a permission is missing. PermissionChecker
 * answers are tri-state, and each method treats a null answer in its own way, so keep the exact
 * comparisons when editing.
 */
package com.raltatia

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.telephony.CellIdentityCdma
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthWcdma
import android.telephony.NetworkRegistrationInfo
import android.telephony.TelephonyManager
import android.telephony.cdma.CdmaCellLocation
import android.telephony.gsm.GsmCellLocation

import androidx.annotation.RequiresApi

import com.raltatia.TelephonyPhoneStateUpdateReceiver.CellsInfoChangedListener
import com.raltatia.sdk.common.measurements.base.NrStateRegexMatcher
import com.raltatia.sdk.domain.connection.NetworkGeneration

import java.util.Arrays
import java.util.regex.Pattern

/**
 * Apart from callState, which is fixed at construction, this class stores no readings. Every call
 * re-reads the platform or the shared repository, so two getter calls can see different snapshots
 * if the cache expires between them.
 */
class CellInfoReader(
    val deviceSdk: DeviceSdk,
    val parentApplication: ParentApplication,
    val telephonyManager: TelephonyManager?,
    val permissionChecker: PermissionChecker,
    val telephonySubscriptions: SubscriptionSource,
    val phoneStateHolder: PhoneStateHolder?,
    val networkStateRepository: NetworkStateRepository,
    val networkGenerationChecker: NetworkGenerationChecker,
    val cellsInfoRepository: CellsInfoRepository,
    val subscriptionId: Int,
    val cellConfig: CellConfig
) {

    /**
     * Computed once at construction and never refreshed. On API 31+ while the app is in the
     * foreground, the read only happens when READ_PHONE_STATE is explicitly granted; a null or
     * false answer yields CALL_STATE_IDLE. Other cases read directly, and a SecurityException
     * yields CALL_STATE_IDLE.
     */
    val callState: Int = if (deviceSdk.isApi31OrLater() && parentApplication.isAppInForeground) {
        // Read the call state only if READ_PHONE_STATE is granted
        if (permissionChecker.hasPhoneStatePermission() == true) {
            telephonyManager?.callState ?: TelephonyManager.CALL_STATE_IDLE
        } else {
            TelephonyManager.CALL_STATE_IDLE
        }
    } else {
        // This branch covers API levels below 31, and API 31+ while the app is in the background.
        // Only SecurityException is caught, so any other exception thrown here escapes from the
        // constructor.
        try {
            telephonyManager?.callState ?: TelephonyManager.CALL_STATE_IDLE
        } catch (exception: SecurityException) {
            TelephonyManager.CALL_STATE_IDLE
        }
    }

    /**
     * Reads dbm from the first registered GSM cell in the cached list. The result is null below
     * API 17 or when no GSM cell is registered, for example on an LTE-only camp.
     */
    @TargetApi(17)
    fun getGsmDbm(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findGsmSignalStrength(cellsInfo)?.let {
                return it.dbm
            }
        }
        return null
    }

    /**
     * Below API 17 this falls back to the legacy GsmCellLocation, which exists only when fine
     * location is granted. On 17+ there is no fallback, so a list without a registered GSM cell
     * gives null even if a legacy location exists.
     */
    @SuppressLint("NewApi")
    fun getGsmLac(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findGsmCellIdentity(cellsInfo)?.let {
                return it.lac
            }
        } else {
            getGsmCellLocation()?.let {
                return it.lac
            }
        }
        return null
    }

    @TargetApi(17)
    fun getGsmLevel(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findGsmSignalStrength(cellsInfo)?.let {
                return it.level
            }
        }
        return null
    }

    @TargetApi(17)
    fun getGsmMcc(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findGsmCellIdentity(cellsInfo)?.let {
                return it.mcc
            }
        }
        return null
    }

    @TargetApi(17)
    fun getGsmMnc(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findGsmCellIdentity(cellsInfo)?.let {
                return it.mnc
            }
        }
        return null
    }

    /**
     * LTE getters all read the same first registered LTE cell through findLteSignalStrength or
     * findLteCellIdentity. Values combined from several calls therefore describe one cell only
     * while the cache stays fresh.
     */
    @TargetApi(17)
    fun getLteAsuLevel(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findLteSignalStrength(cellsInfo)?.let {
                return it.asuLevel
            }
        }
        return null
    }

    /**
     * This filters the list directly instead of calling findLteSignalStrength. It still takes the
     * first registered LTE cell, so it reports on the same cell as getLteCi and getLtePci.
     */
    @TargetApi(28)
    fun getLteConnectionStatus(): Int? {
        if (deviceSdk.isApi28OrLater()) {
            if (deviceSdk.isApi28OrLater()) {
                cellsInfo.filterIsInstance<CellInfoLte>()
                        .firstOrNull { it.isRegistered }
                        ?.cellConnectionStatus
                        ?.let {
                            return it
                        }
            }
        }
        return null
    }

    @TargetApi(17)
    fun getLteCi(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findLteCellIdentity(cellsInfo)?.let {
                return it.ci
            }
        }
        return null
    }

    @TargetApi(17)
    fun getLteDbm(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findLteSignalStrength(cellsInfo)?.let {
                return it.dbm
            }
        }
        return null
    }

    /**
     * EARFCN is gated at API 24, not 17, so on API 17 to 23 this returns null while the other LTE
     * identity fields are available.
     */
    @TargetApi(24)
    fun getLteEarfcn(): Int? {
        if (deviceSdk.isApi24OrLater()) {
            findLteCellIdentity(cellsInfo)?.let {
                return it.earfcn
            }
        }
        return null
    }

    @TargetApi(17)
    fun getLteLevel(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findLteSignalStrength(cellsInfo)?.let {
                return it.level
            }
        }
        return null
    }

    @TargetApi(17)
    fun getLteMcc(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findLteCellIdentity(cellsInfo)?.let {
                return it.mcc
            }
        }
        return null
    }

    @TargetApi(17)
    fun getLteMnc(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findLteCellIdentity(cellsInfo)?.let {
                return it.mnc
            }
        }
        return null
    }

    @TargetApi(17)
    fun getLtePci(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findLteCellIdentity(cellsInfo)?.let {
                return it.pci
            }
        }
        return null
    }

    /**
     * RSRQ and RSSNR are gated at API 26. Below that they are null even when an LTE cell is
     * registered.
     */
    @TargetApi(26)
    fun getLteRsrq(): Int? {
        if (deviceSdk.isApi26OrLater()) {
            findLteSignalStrength(cellsInfo)?.let {
                return it.rsrq
            }
        }
        return null
    }

    @TargetApi(26)
    fun getLteRssnr(): Int? {
        if (deviceSdk.isApi26OrLater()) {
            findLteSignalStrength(cellsInfo)?.let {
                return it.rssnr
            }
        }
        return null
    }

    @TargetApi(17)
    fun getLteTac(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findLteCellIdentity(cellsInfo)?.let {
                return it.tac
            }
        }
        return null
    }

    /**
     * Timing advance comes from the same registered LTE cell's signal strength as dbm and level.
     */
    @TargetApi(17)
    fun getLteTimingAdvance(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findLteSignalStrength(cellsInfo)?.let {
                return it.timingAdvance
            }
        }
        return null
    }

    /**
     * Manufacturer code needs API 29. With no TelephonyManager the let block is skipped and null
     * is returned.
     */
    @SuppressLint("NewApi")
    fun getManufacturerCode(): String? {
        if (deviceSdk.isApi29OrLater()) {
            telephonyManager?.let {
                return it.manufacturerCode
            }
        }
        return null
    }

    /**
     * On API 30+ a non-null subscription code for subscriptionId is passed to
     * getNetworkCountryIso(Int). If the lookup gives null, the run block falls back to the default
     * networkCountryIso. If the code is found but the manager is null, the inner let yields null,
     * the run block also runs, and the method ends with null.
     */
    @SuppressLint("NewApi")
    fun getNetworkCountryIso(): String? {
        if (deviceSdk.isApi30OrLater()) {
            telephonySubscriptions.getSubscriptionCode(subscriptionId)?.let { subscriptionCode ->
                telephonyManager?.let {
                    return it.getNetworkCountryIso(subscriptionCode)
                }
            } ?: run {
                telephonyManager?.let {
                    return it.networkCountryIso
                }
            }
        } else {
            telephonyManager?.let {
                return it.networkCountryIso
            }
        }
        return null
    }

    /**
     * This returns an empty list, not null, when the API is below 30 or the holder or its service
     * state is missing. Callers cannot tell "no data" from "no registrations".
     */
    @RequiresApi(30)
    fun getNetworkRegistrationInfoList(): List<NetworkRegistrationInfo> {
        if (deviceSdk.isApi30OrLater()) {
            phoneStateHolder?.serviceState?.networkRegistrationInfoList?.let {
                return it
            }
        }
        return emptyList()
    }

    @SuppressLint("MissingPermission", "NewApi")
    fun getNetworkType(): Int {
        // A null permission answer counts as granted here. The NR tracking branch therefore runs
        // only when the permission is explicitly denied. Branch order matters: on API 30+ with
        // permission, dataNetworkType wins over the legacy networkType, and without it the result
        // is NETWORK_TYPE_UNKNOWN. A missing TelephonyManager gives NETWORK_TYPE_UNKNOWN.
        val usePublicApi = permissionChecker.hasPhoneStatePermission() ?: true
        // Example: tracking enabled, API 29 and permission false give usePublicApi false, so the
        // repository's NR type is used. With the same inputs but permission null, usePublicApi is
        // true and API 29 falls to the legacy networkType. A null from any branch becomes
        // NETWORK_TYPE_UNKNOWN.
        return when {
            parentApplication.isNrStateTrackingEnabled && deviceSdk.isApi29OrLater() && !usePublicApi ->
                networkStateRepository.getNrNetworkType()
            deviceSdk.isApi30OrLater() && usePublicApi -> telephonyManager?.dataNetworkType
            deviceSdk.isApi30OrLater() -> null
            else -> telephonyManager?.networkType
        } ?: TelephonyManager.NETWORK_TYPE_UNKNOWN
    }

    /**
     * -1 is the sentinel for "not known", returned below API 23 or without a manager. It is never
     * confused with a real count, which is at least 0.
     */
    @SuppressLint("NewApi")
    fun getPhoneCount(): Int {
        if (deviceSdk.isApi23OrLater()) {
            telephonyManager?.let {
                return it.phoneCount
            }
        }
        return -1
    }

    /**
     * Returns the full ServiceState text dump, not a parsed value. Null means there is no holder
     * or no service state yet.
     */
    fun getServiceStateString(): String? {
        phoneStateHolder?.serviceState?.let {
            return it.toString()
        }
        return null
    }

    /**
     * The listener is added only while the holder reports it is listening and has a receiver.
     * Otherwise the call does nothing and nothing is kept for later, so a caller registering
     * before listening starts gets no callbacks.
     */
    fun registerCellsInfoChangedListener(cellsInfoChangedListener: CellsInfoChangedListener) {
        if (phoneStateHolder?.isListening?.get() == true
                && phoneStateHolder?.mTelephonyPhoneStateUpdateReceiver != null) {
            phoneStateHolder?.mTelephonyPhoneStateUpdateReceiver?.addCellsInfoChangedListener(cellsInfoChangedListener)
        }
    }

    /**
     * Carrier id values come from the SIM, not the serving cell, and need API 28.
     */
    @TargetApi(28)
    fun getSimCarrierId(): Int? {
        if (deviceSdk.isApi28OrLater()) {
            telephonyManager?.let {
                return it.simCarrierId
            }
        }
        return null
    }

    /**
     * Active and supported modem counts both need API 30; null means not known, not zero.
     */
    @SuppressLint("NewApi")
    fun getActiveModemCount(): Int? {
        if (deviceSdk.isApi30OrLater()) {
            telephonyManager?.let {
                return it.activeModemCount
            }
        }
        return null
    }

    /**
     * The CharSequence from the platform is cast to String? before returning.
     */
    @TargetApi(28)
    fun getSimCarrierIdName(): String? {
        if (deviceSdk.isApi28OrLater()) {
            telephonyManager?.let {
                return it.simCarrierIdName as String?
            }
        }
        return null
    }

    /**
     * Null means the API is below 31 or there is no manager. It does not mean "unsupported", which
     * is a false result.
     */
    @SuppressLint("WrongConstant", "NewApi")
    fun isSlicingConfigSupported(): Boolean? {
        if (deviceSdk.isApi31OrLater()) {
            telephonyManager?.let {
                return it.isRadioInterfaceCapabilitySupported(
                    "CAPABILITY_SLICING_CONFIG_SUPPORTED"
                )
            }
        }
        return null
    }

    /**
     * CDMA and EV-DO getters read the first registered CDMA cell's signal strength. A device
     * camped on another radio type gets null for all of them.
     */
    @TargetApi(17)
    fun getCdmaAsuLevel(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findCdmaSignalStrength(cellsInfo)?.let {
                return it.asuLevel
            }
        }
        return null
    }

    /**
     * Below API 17 this uses the legacy CdmaCellLocation, which is only available with fine
     * location. On 17+ the answer comes only from the registered CDMA cell identity.
     */
    @TargetApi(17)
    fun getCdmaBaseStationId(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findCdmaCellIdentity(cellsInfo)?.let {
                return it.basestationId
            }
        } else {
            getCdmaCellLocation()?.let {
                return it.baseStationId
            }
        }
        return null
    }

    @TargetApi(29)
    fun getSimSpecificCarrierId(): Int? {
        if (deviceSdk.isApi29OrLater()) {
            telephonyManager?.let {
                return it.simSpecificCarrierId
            }
        }
        return null
    }

    /**
     * 1x values (cdmaDbm, cdmaEcio, cdmaLevel) and EV-DO values come from the same
     * CellSignalStrengthCdma object when read in one cache window.
     */
    @TargetApi(17)
    fun getCdmaDbm(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findCdmaSignalStrength(cellsInfo)?.let {
                return it.cdmaDbm
            }
        }
        return null
    }

    @TargetApi(29)
    fun getSimSpecificCarrierIdName(): String? {
        if (deviceSdk.isApi29OrLater()) {
            telephonyManager?.let {
                return it.simSpecificCarrierIdName as String?
            }
        }
        return null
    }

    @TargetApi(17)
    fun getCdmaEcio(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findCdmaSignalStrength(cellsInfo)?.let {
                return it.cdmaEcio
            }
        }
        return null
    }

    @SuppressLint("NewApi")
    fun getSupportedModemCount(): Int? {
        if (deviceSdk.isApi30OrLater()) {
            telephonyManager?.let {
                return it.supportedModemCount
            }
        }
        return null
    }

    @TargetApi(17)
    fun getEvdoDbm(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findCdmaSignalStrength(cellsInfo)?.let {
                return it.evdoDbm
            }
        }
        return null
    }

    @TargetApi(17)
    fun getEvdoEcio(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findCdmaSignalStrength(cellsInfo)?.let {
                return it.evdoEcio
            }
        }
        return null
    }

    /**
     * Only an explicit false permission answer blocks the read. Null is treated as granted, unlike
     * the paths that use hasRequiredPermissions.
     */
    @SuppressLint("MissingPermission")
    @TargetApi(24)
    fun getVoiceNetworkType(): Int? {
        if (permissionChecker.hasPhoneStatePermission() != false && deviceSdk.isApi24OrLater()) {
            telephonyManager?.let {
                return it.voiceNetworkType
            }
        }
        return null
    }

    @TargetApi(17)
    fun getEvdoLevel(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findCdmaSignalStrength(cellsInfo)?.let {
                return it.evdoLevel
            }
        }
        return null
    }

    /**
     * WCDMA getters are gated at API 18, one level above the GSM, LTE and CDMA getters.
     */
    @TargetApi(18)
    fun getWcdmaAsuLevel(): Int? {
        if (deviceSdk.isApi18OrLater()) {
            findWcdmaSignalStrength(cellsInfo)?.let {
                return it.asuLevel
            }
        }
        return null
    }

    @TargetApi(17)
    fun getEvdoSnr(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findCdmaSignalStrength(cellsInfo)?.let {
                return it.evdoSnr
            }
        }
        return null
    }

    @TargetApi(18)
    fun getWcdmaCid(): Int? {
        if (deviceSdk.isApi18OrLater()) {
            findWcdmaCellIdentity(cellsInfo)?.let {
                return it.cid
            }
        }
        return null
    }

    /**
     * Latitude and longitude come from the cell identity on 17+, or from the legacy base-station
     * fields below that. Both paths return them as raw Int values.
     */
    @TargetApi(17)
    fun getCdmaLatitude(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findCdmaCellIdentity(cellsInfo)?.let {
                return it.latitude
            }
        } else {
            getCdmaCellLocation()?.let {
                return it.baseStationLatitude
            }
        }
        return null
    }

    @TargetApi(18)
    fun getWcdmaDbm(): Int? {
        if (deviceSdk.isApi18OrLater()) {
            findWcdmaSignalStrength(cellsInfo)?.let {
                return it.dbm
            }
        }
        return null
    }

    @TargetApi(17)
    fun getCdmaLevel(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findCdmaSignalStrength(cellsInfo)?.let {
                return it.cdmaLevel
            }
        }
        return null
    }

    @TargetApi(18)
    fun getWcdmaLac(): Int? {
        if (deviceSdk.isApi18OrLater()) {
            findWcdmaCellIdentity(cellsInfo)?.let {
                return it.lac
            }
        }
        return null
    }

    @TargetApi(17)
    fun getCdmaLongitude(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findCdmaCellIdentity(cellsInfo)?.let {
                return it.longitude
            }
        } else {
            getCdmaCellLocation()?.let {
                return it.baseStationLongitude
            }
        }
        return null
    }

    @TargetApi(18)
    fun getWcdmaLevel(): Int? {
        if (deviceSdk.isApi18OrLater()) {
            findWcdmaSignalStrength(cellsInfo)?.let {
                return it.level
            }
        }
        return null
    }

    @TargetApi(17)
    fun getCdmaNetworkId(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findCdmaCellIdentity(cellsInfo)?.let {
                return it.networkId
            }
        } else {
            getCdmaCellLocation()?.let {
                return it.networkId
            }
        }
        return null
    }

    @TargetApi(18)
    fun getWcdmaMcc(): Int? {
        if (deviceSdk.isApi18OrLater()) {
            findWcdmaCellIdentity(cellsInfo)?.let {
                return it.mcc
            }
        }
        return null
    }

    @TargetApi(17)
    fun getCdmaSystemId(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findCdmaCellIdentity(cellsInfo)?.let {
                return it.systemId
            }
        } else {
            getCdmaCellLocation()?.let {
                return it.systemId
            }
        }
        return null
    }

    @TargetApi(18)
    fun getWcdmaMnc(): Int? {
        if (deviceSdk.isApi18OrLater()) {
            findWcdmaCellIdentity(cellsInfo)?.let {
                return it.mnc
            }
        }
        return null
    }

    /**
     * Formats the bandwidth array with Arrays.toString, so an array of 20000 and 10000 becomes
     * "[20000, 10000]" and an empty array becomes "[]". Null means the API is below 28, no service
     * state exists, or the array itself is null.
     */
    @SuppressLint("NewApi")
    fun getCellBandwidths(): String? {
        if (deviceSdk.isApi28OrLater()) {
            phoneStateHolder?.serviceState?.let {
                return it.cellBandwidths?.let {
                    Arrays.toString(it)
                }
            }
        }
        return null
    }

    @TargetApi(18)
    fun getWcdmaPsc(): Int? {
        if (deviceSdk.isApi18OrLater()) {
            findWcdmaCellIdentity(cellsInfo)?.let {
                return it.psc
            }
        }
        return null
    }

    val cellsInfo: List<CellInfo>
        // Reuses the cached cells info while it is still fresh, otherwise refreshes it
        get() {
            // Locking on the shared repository makes the freshness check and the refetch one step.
            // Two readers sharing the repository cannot interleave a check with another reader's
            // update.
            synchronized(cellsInfoRepository) {
                val currentTimeMillis = System.currentTimeMillis()
                val lastUpdateTime = cellsInfoRepository.lastUpdateTime
                // A lastUpdateTime of 0 or less counts as never filled and forces a fetch.
                // Example: with cacheValidityMillis 5000 and a last update at 10000 ms, a read at
                // 14999 reuses the list and a read at 15000 refetches. If the clock moves
                // backwards, the difference is negative and the old list is reused.
                return if (lastUpdateTime > 0L && currentTimeMillis - lastUpdateTime < cellsInfoRepository.cacheValidityMillis) {
                    cellsInfoRepository.cellsInfo
                } else {
                    // The repository fetches with this reader's TelephonyManager, stores the
                    // result, and the stored list is then returned.
                    cellsInfoRepository.updateCellsInfo(cellsInfoRepository.fetchCellsInfo(telephonyManager))
                    cellsInfoRepository.cellsInfo
                }
            }
        }

    @TargetApi(24)
    fun getWcdmaUarfcn(): Int? {
        if (deviceSdk.isApi24OrLater()) {
            findWcdmaCellIdentity(cellsInfo)?.let {
                return it.uarfcn
            }
        }
        return null
    }

    /**
     * Returns the legacy location only when fine location is granted and the current location is
     * GSM. A CDMA location gives null here and is served by getCdmaCellLocation instead.
     */
    @SuppressLint("MissingPermission")
    fun getGsmCellLocation(): GsmCellLocation? {
        val cellLocation = telephonyManager?.cellLocation
        return if (permissionChecker.hasFineLocationPermission()) {
            if (cellLocation is GsmCellLocation) {
                cellLocation
            } else {
                null
            }
        } else {
            null
        }
    }

    /**
     * Keeps every reason from DataEnabledReasons.reasons for which data is not enabled and formats
     * the result with List.toString, so reasons a and b give "[a, b]". With a null manager the
     * filter drops everything and the answer is "[]". Null only means hasRequiredPermissions
     * failed.
     */
    @SuppressLint("MissingPermission", "NewApi")
    fun getDataDisabledReasons(): String? {
        if (hasRequiredPermissions()) {
            return DataEnabledReasons.reasons.filter {
                telephonyManager != null && !telephonyManager.isDataEnabledForReason(it)
            }.toString()
        }
        return null
    }

    /**
     * True when the NR state equals NOT_RESTRICTED or CONNECTED, or when the generation derived
     * from getNetworkType is FIVE_G. Example: nrState CONNECTED with an LTE network type still
     * gives true. getNetworkType is evaluated before the NR state is checked, even when the NR
     * state alone decides.
     */
    fun isFiveGConnected(): Boolean {
        return networkGenerationChecker.let { checker ->
            val networkType = getNetworkType()
            val nrState = checker.getNrStateValue()

            nrState == NrStateRegexMatcher.NrState.NOT_RESTRICTED.value ||
                    nrState == NrStateRegexMatcher.NrState.CONNECTED.value ||
                    checker.getNetworkGeneration(networkType) == NetworkGeneration.FIVE_G
        }
    }

    /**
     * Explicit denial or a missing manager gives unknown first. A null permission answer reads
     * dataNetworkType on API 24+. Unlike getNetworkType, this never consults the NR state
     * repository.
     */
    @SuppressLint("NewApi", "MissingPermission")
    fun getDataNetworkType(): Int {
        return if (permissionChecker.hasPhoneStatePermission() == false || telephonyManager == null) {
                    TelephonyManager.NETWORK_TYPE_UNKNOWN
        } else if (deviceSdk.isApi24OrLater()) telephonyManager.dataNetworkType
        else TelephonyManager.NETWORK_TYPE_UNKNOWN
    }

    /**
     * Through hasRequiredPermissions this also needs API 31+, so earlier devices always get null.
     */
    @SuppressLint("NewApi")
    fun isDataCapable(): Boolean? {
        if (hasRequiredPermissions()) {
            telephonyManager?.let {
                return it.isDataCapable
            }
        }
        return null
    }

    @SuppressLint("MissingPermission", "NewApi")
    fun isDataConnectionAllowed(): Boolean? {
        if (hasRequiredPermissions()) {
            telephonyManager?.let {
                return it.isDataConnectionAllowed
            }
        }
        return null
    }

    @TargetApi(24)
    fun getGsmArfcn(): Int? {
        if (deviceSdk.isApi24OrLater()) {
            findGsmCellIdentity(cellsInfo)?.let {
                return it.arfcn
            }
        }
        return null
    }

    @TargetApi(17)
    fun getGsmAsuLevel(): Int? {
        if (deviceSdk.isApi17OrLater()) {
            findGsmSignalStrength(cellsInfo)?.let {
                return it.asuLevel
            }
        }
        return null
    }

    /**
     * True when any NR cell in the cached list passes the range filter, registered or not. It is
     * always false below API 29. A configured range of 0..0 disables filtering, so any NR cell
     * matches. Example: range 620000..653333 matches a cell at 630000 and rejects 700000. Both
     * bounds are inclusive.
     */
    @SuppressLint("NewApi")
    fun hasMatchingNrArfcn(): Boolean {
        return cellsInfo.any {
            deviceSdk.isApi29OrLater() &&
            it is CellInfoNr && (cellConfig.nrArfcnRangeStart == 0L && cellConfig.nrArfcnRangeEnd == 0L ||
                (it.cellIdentity as CellIdentityNr).nrarfcn.let { nrarfcn ->
                    cellConfig.nrArfcnRangeStart <= nrarfcn && cellConfig.nrArfcnRangeEnd >= nrarfcn })
        }
    }

    @TargetApi(24)
    fun getGsmBsic(): Int? {
        if (deviceSdk.isApi24OrLater()) {
            findGsmCellIdentity(cellsInfo)?.let {
                return it.bsic
            }
        }
        return null
    }

    /**
     * This gate is API 18 while findGsmCellIdentity accepts 17. On API 17 the cid therefore comes
     * from the legacy location although the other GSM getters already read the cell list.
     */
    @SuppressLint("NewApi")
    fun getGsmCid(): Int? {
        if (deviceSdk.isApi18OrLater()) {
            findGsmCellIdentity(cellsInfo)?.let {
                return it.cid
            }
        } else {
            getGsmCellLocation()?.let {
                return it.cid
            }
        }
        return null
    }

    /**
     * Operator strings are read live on each access and are null only when there is no manager.
     */
    val networkOperator: String?
        get() {
            return telephonyManager?.networkOperator
        }
    val simOperator: String?
        get() {
            return telephonyManager?.simOperator
        }
    val simOperatorName: String?
        get() {
            return telephonyManager?.simOperatorName
        }

    @SuppressLint("NewApi")
    fun getTypeAllocationCode(): String? {
        if (deviceSdk.isApi29OrLater()) {
            telephonyManager?.let {
                return it.typeAllocationCode
            }
        }
        return null
    }

    /**
     * A missing manager gives 0, the value of DATA_ACTIVITY_NONE.
     */
    val dataActivity: Int
        get() {
            return telephonyManager?.dataActivity ?: 0
        }
    /**
     * A missing manager yields DATA_UNKNOWN, and a SecurityException during the read yields -1.
     */
    val dataState: Int
        get() {
            return try {
                telephonyManager?.dataState ?: TelephonyManager.DATA_UNKNOWN
            } catch (exception: SecurityException) {
                -1
            }
        }
    /**
     * A missing manager reports not roaming.
     */
    val isNetworkRoaming: Boolean
        get() {
            return telephonyManager?.isNetworkRoaming ?: false
        }

    /**
     * Linear scan that returns the identity of the first registered GSM cell. Unregistered
     * neighbour cells are skipped. When several cells are registered, list order decides which one
     * is used.
     */
    @TargetApi(17)
    fun findGsmCellIdentity(cellsInfo: List<CellInfo>): CellIdentityGsm? {
        if (deviceSdk.isApi17OrLater()) {
            for (cellInfo in cellsInfo) {
                if (cellInfo is CellInfoGsm && cellInfo.isRegistered) {
                    return cellInfo.cellIdentity
                }
            }
        }
        return null
    }

    /**
     * Same scan as the GSM helper for LTE. An empty list or a list of only neighbour cells gives
     * null.
     */
    @TargetApi(17)
    fun findLteCellIdentity(cellsInfo: List<CellInfo>): CellIdentityLte? {
        if (deviceSdk.isApi17OrLater()) {
            for (cellInfo in cellsInfo) {
                if (cellInfo is CellInfoLte && cellInfo.isRegistered) {
                    return cellInfo.cellIdentity
                }
            }
        }
        return null
    }

    @TargetApi(18)
    fun findWcdmaCellIdentity(cellsInfo: List<CellInfo>): CellIdentityWcdma? {
        if (deviceSdk.isApi18OrLater()) {
            for (cellInfo in cellsInfo) {
                if (cellInfo is CellInfoWcdma && cellInfo.isRegistered) {
                    return cellInfo.cellIdentity
                }
            }
        }
        return null
    }

    /**
     * Shares its cell choice with findGsmCellIdentity, so identity and strength describe the same
     * cell for one list.
     */
    @TargetApi(17)
    fun findGsmSignalStrength(cellsInfo: List<CellInfo>): CellSignalStrengthGsm? {
        if (deviceSdk.isApi17OrLater()) {
            for (cellInfo in cellsInfo) {
                if (cellInfo is CellInfoGsm && cellInfo.isRegistered) {
                    return cellInfo.cellSignalStrength
                }
            }
        }
        return null
    }

    @TargetApi(17)
    fun findLteSignalStrength(cellsInfo: List<CellInfo>): CellSignalStrengthLte? {
        if (deviceSdk.isApi17OrLater()) {
            for (cellInfo in cellsInfo) {
                if (cellInfo is CellInfoLte && cellInfo.isRegistered) {
                    return cellInfo.cellSignalStrength
                }
            }
        }
        return null
    }

    /**
     * WCDMA helpers check API 18 again themselves, so they also return null if called directly on
     * API 17.
     */
    @TargetApi(18)
    fun findWcdmaSignalStrength(
        cellsInfo: List<CellInfo>
    ): CellSignalStrengthWcdma? {
        if (deviceSdk.isApi18OrLater()) {
            for (cellInfo in cellsInfo) {
                if (cellInfo is CellInfoWcdma && cellInfo.isRegistered) {
                    return cellInfo.cellSignalStrength
                }
            }
        }
        return null
    }

    /**
     * CDMA helpers pick the first registered CellInfoCdma. Signal and identity for one list come
     * from the same entry.
     */
    @TargetApi(17)
    fun findCdmaSignalStrength(
        cellsInfo: List<CellInfo>
    ): CellSignalStrengthCdma? {
        if (deviceSdk.isApi17OrLater()) {
            for (cellInfo in cellsInfo) {
                if (cellInfo is CellInfoCdma && cellInfo.isRegistered) {
                    return cellInfo.cellSignalStrength
                }
            }
        }
        return null
    }

    @TargetApi(17)
    fun findCdmaCellIdentity(cellsInfo: List<CellInfo>): CellIdentityCdma? {
        if (deviceSdk.isApi17OrLater()) {
            for (cellInfo in cellsInfo) {
                if (cellInfo is CellInfoCdma && cellInfo.isRegistered) {
                    return cellInfo.cellIdentity
                }
            }
        }
        return null
    }

    /**
     * Same rule as getGsmCellLocation: fine location must be granted and the legacy location must
     * be CDMA, otherwise null.
     */
    @SuppressLint("MissingPermission")
    fun getCdmaCellLocation(): CdmaCellLocation? {
        val cellLocation = telephonyManager?.cellLocation
        return if (permissionChecker.hasFineLocationPermission()) {
            if (cellLocation is CdmaCellLocation) {
                cellLocation
            } else {
                null
            }
        } else {
            null
        }
    }

    /**
     * Matches any of three spellings of the carrier aggregation key followed by "=" and true or
     * false. Group 1 is the key and group 2 the value, so "isUsingCarrierAggregation = true" gives
     * group 2 "true".
     */
    val carrierAggregationPattern: Pattern =
        Pattern.compile("(mIsUsingCarrierAggregation|isUsingCarrierAggregation|IsUsingCarrierAggregation)\\s*=\\s*(true|false)")

    /**
     * Either permission explicitly granted is enough, but only on API 31+. A null answer counts as
     * not granted here, unlike getVoiceNetworkType.
     */
    fun hasRequiredPermissions(): Boolean {
        return (permissionChecker.hasPhoneStatePermission() == true || permissionChecker.hasLocationPermission() == true) && deviceSdk.isApi31OrLater()
    }
}
