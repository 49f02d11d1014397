/*
 * Records app analytics sessions (ad logs, events, location, account and device details) and sends
 * them to a server in batches through a main-thread Handler. It then applies what the server
 * returns to the stored settings and the ad caches. A singleton owns a list of Session records
 * taken from AnalyticsSettings, and the last entry of that list holds the record being written to.
 * Callers change that tail under the list's lock, raise bit 0x40 and call scheduleFlush, which
 * moves a small state machine guarded by the handler's lock. sendSessions freezes every record
 * before the tail into a batch and sends it; on success it removes the batch and updates account,
 * device, premium expiration and ads. initialize must supply the identifier before any flush runs,
 * because the request needs it.
 */
package com.veltania.adnow

import android.location.Geocoder
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.veltania.adnow.cache.AdCacheManager
import com.veltania.adnow.cache.FileCacheManager
import com.veltania.adnow.entities.Account
import com.veltania.adnow.entities.Ad
import com.veltania.adnow.entities.AdFormat
import com.veltania.adnow.entities.AdLog
import com.veltania.adnow.entities.Consts
import com.veltania.adnow.entities.Device
import com.veltania.adnow.entities.DevicePlatform
import com.veltania.adnow.entities.Event
import com.veltania.adnow.entities.Info
import com.veltania.adnow.entities.LocationInfo
import com.veltania.adnow.entities.LogInfo
import com.veltania.adnow.entities.LogType
import com.veltania.adnow.entities.Session
import com.veltania.adnow.utilities.Helper
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Session completion bits: 0x01 started, 0x02 paused, 0x04 location set, 0x08 geo info set,
// 0x10 first refresh done, 0x20 ads refreshed, 0x40 changes waiting to be sent.
// Response status bits: 0x01 sessions stored, 0x02 account received, 0x04 device received, 0x08 info received.
class AnalyticsManager private constructor()
{
    // <editor-fold defaultstate="collapsed" desc="fields">

    private var currentSession: Session
        /**
         * Shared list of queued session records, taken from AnalyticsSettings. It also serves as
         * the lock that every session change synchronizes on. sendSessions takes this lock before
         * the handler's lock, so code that needs both should keep that order.
         */
        private val sessions = AnalyticsSettings.sessions
        /**
         * True while a Geocoder lookup started by initializeLocation is running; a second call
         * during that time returns at once instead of starting another lookup.
         */
        private var isLocating = false
        /**
         * Main-looper handler that delays and runs flushTask; the handler object is also the lock
         * for state.
         */
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Posted and removed as the same object, so removeCallbacks in sendSessions and
         * scheduleFlush cancels exactly the flush queued earlier.
         */
        private val flushTask: Runnable =
            Runnable {
                sendSessions()
            }
        /**
         * Value of the sync state machine, read and written only inside synchronized(handler).
         */
        private var state = SyncState.READY

    /**
     * Client identifier passed to initialize and sent with each batch; sendSessions dereferences
     * it with !!, so it must be non-null before any flush runs.
     */
    var identifier: UUID? = null
        private set


    // </editor-fold>

    private enum class SyncState
    {
        // READY means nothing is queued or in flight, WAITING means flushTask is posted on the
        // handler, BUSY means a request is running, and PENDING means changes were scheduled
        // during that request and must flush as soon as it finishes.
        NOT_DEFINED,
        READY,
        WAITING,
        BUSY,
        PENDING
    }

    init
    {
        // Placeholder so currentSession is set from construction; initialize replaces it through
        // startOrResumeSession, and it is not in the sessions list until then.
        currentSession = Session()
    }

    // METHOD ----------------------------------------------------------------------------------------------------------------------------//

    // <editor-fold defaultstate="collapsed" desc="session">
    private fun startOrResumeSession(force: Boolean)
    {
        // Either resumes the last stored record or opens a new one. The last record is resumed
        // when force is set or when it ended less than 10 minutes ago; for example, an end date 7
        // minutes old resumes, while one 12 minutes old leads to a new session.
        if (sessions.size > 0)
        {
            currentSession = sessions[sessions.size - 1]
            if (force || (currentSession.getEndDate() != null && Helper.getElapsedMinutes(currentSession.getEndDate(), Date()) < 10))
            {
                // A resumed record that never got the started bit has its ad caches rebuilt from
                // the stored ad lists and its account reset to an object holding only the id.
                if (currentSession.getCompletion() and 0x01 == 0)
                {
                    AdCacheManager.initializeSmallAds(AnalyticsSettings.smallAds)
                    AdCacheManager.initializeBigAds(AnalyticsSettings.bigAds)
                    AdCacheManager.initializeBandAds(AnalyticsSettings.bandAds)

                    currentSession.setAccount(Account(AnalyticsSettings.account.id))
                }

                return
            }

            // A stale record is kept only while it still has unsent changes (0x40); otherwise it
            // is dropped before the new session is appended.
            if (currentSession.getCompletion() and 0x40 == 0)
            {
                sessions.remove(currentSession)
            }
        }

        currentSession = Session()
        currentSession.setId(UUID.randomUUID())
        currentSession.startDate = Date()

        // The session carries its own Account copy; only a temporary account also sends its
        // anonymous code and email, while a confirmed account goes by id alone.
        val settingsAccount = AnalyticsSettings.account
        val sessionAccount = Account()
        sessionAccount.id = settingsAccount.id

        if (settingsAccount.isTemporary)
        {
            sessionAccount.isTemporary = true
            sessionAccount.anonymousCode = settingsAccount.anonymousCode
            sessionAccount.email = settingsAccount.email
        }

        currentSession.setAccount(sessionAccount)

        val settingsDevice = AnalyticsSettings.device
        val sessionDevice = Device()
        sessionDevice.id = settingsDevice.id

        // A temporary device is sent in full, and the settings copy is refreshed first so that its
        // system version, language and operator match what is sent.
        if (settingsDevice.isTemporary)
        {
            settingsDevice.systemVersion = Helper.getSystemVersion()
            settingsDevice.language = Helper.getLanguage()
            settingsDevice.mobileOperator = Helper.getMobileOperator()

            sessionDevice.isTemporary = true
            sessionDevice.platform = DevicePlatform.ANDROID
            sessionDevice.code = settingsDevice.code
            sessionDevice.manufacturer = Helper.getDeviceManufacturer()
            sessionDevice.name = Helper.getDeviceName()
            sessionDevice.screenResolution = Helper.getScreenResolution()
            sessionDevice.systemVersion = settingsDevice.systemVersion
            sessionDevice.language = settingsDevice.language
            sessionDevice.mobileOperator = settingsDevice.mobileOperator

            currentSession.setDevice(sessionDevice)
        }
        else
        {
            // For a confirmed device only the fields that changed since the last session are set
            // on the session copy and written back to settings; unchanged fields are left unset on
            // the copy.
            if (!Helper.equals(settingsDevice.systemVersion, Helper.getSystemVersion()))
            {
                settingsDevice.systemVersion = Helper.getSystemVersion()
                sessionDevice.systemVersion = settingsDevice.systemVersion
            }

            if (!Helper.equals(settingsDevice.language, Helper.getLanguage()))
            {
                settingsDevice.language = Helper.getLanguage()
                sessionDevice.language = settingsDevice.language
            }

            if (!Helper.equals(settingsDevice.mobileOperator, Helper.getMobileOperator()))
            {
                settingsDevice.mobileOperator = Helper.getMobileOperator()
                sessionDevice.mobileOperator = settingsDevice.mobileOperator
            }
        }

        currentSession.setDevice(sessionDevice)
        currentSession.setConnectionType(Helper.getConnectionType())
        // Appended last so the new record becomes the tail that later logs write into.
        sessions.add(currentSession)
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="info">
    private fun updateLocation(
        latitude: Double,
        longitude: Double
        )
    {
        // Only the first position per session is kept (bit 0x04). Before start the bit is set
        // without marking changes, so the position goes out with whatever flush the session makes
        // later; after start the record is marked dirty and flushed in 10 seconds.
        synchronized(sessions)
        {
            if (currentSession.getCompletion() and 0x04 == 0)
            {
                currentSession.setLatitude(latitude)
                currentSession.setLongitude(longitude)

                if (currentSession.getCompletion() and 0x01 != 0)
                {
                    currentSession.setCompletion(currentSession.getCompletion() or 0x04 or 0x40)
                    scheduleFlush(10)
                }
                else
                {
                    currentSession.setCompletion(currentSession.getCompletion() or 0x04)
                }
            }
        }
    }

    /**
     * Stores country and city once per session (bit 0x08). After start it flushes immediately; the
     * ads-refresh flag in sendSessions depends on this bit, so the next batch can replace the big
     * and band ads.
     */
    fun updateGeoInfo(countryCode: String?, city: String?)
    {
        synchronized(sessions)
        {
            if (currentSession.getCompletion() and 0x08 == 0)
            {
                currentSession.countryCode = countryCode
                currentSession.city = city

                if (currentSession.getCompletion() and 0x01 != 0)
                {
                    currentSession.setCompletion(currentSession.getCompletion() or 0x08 or 0x40)
                    scheduleFlush(0)
                }
                else
                {
                    currentSession.setCompletion(currentSession.getCompletion() or 0x08)
                }
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="sync">
    private fun sendSessions()
    {
        // Batch to send: every record before the tail, built under the lock and sent outside it.
        var sessionList: ArrayList<Session>? = null
        synchronized(sessions)
        {
            synchronized(handler)
            {
                // Claims the sync slot. READY or WAITING become BUSY, and a flushTask that is
                // still queued is cancelled so the same changes are not sent twice. In any other
                // state the value is left as it is and the method still goes on.
                when (state)
                {
                    SyncState.READY ->
                    {
                        state = SyncState.BUSY
                    }
                    SyncState.WAITING ->
                    {
                        state = SyncState.BUSY
                        handler.removeCallbacks(flushTask)
                    }
                    else ->
                    {
                    }
                }
            }

            // The tail and the record before it share an id while the earlier batch holding that
            // session has not been acknowledged. In that case the tail's new ad logs and events
            // are moved into the earlier record, and the tail keeps only its other fields.
            val previousSession = if (sessions.size > 1) sessions[sessions.size - 2] else null
            if (previousSession != null && previousSession.id == currentSession.id)
            {
                val adLogList = currentSession.adLogs
                if (adLogList != null)
                {
                    val previousAdLogList = previousSession.adLogs
                    if (previousAdLogList == null)
                    {
                        previousSession.adLogs = ArrayList(adLogList)
                    }
                    else
                    {
                        previousAdLogList.addAll(adLogList)
                    }

                    currentSession.adLogs = null
                }

                val eventList = currentSession.events
                if (eventList != null)
                {
                    val previousEventList = previousSession.events
                    if (previousEventList == null)
                    {
                        previousSession.events = ArrayList(eventList)
                    }
                    else
                    {
                        previousEventList.addAll(eventList)
                    }

                    currentSession.events = null
                }
            }
            else
            {
                // Otherwise the tail itself joins the batch, and a fresh record takes its place
                // with the same id, the same completion bits minus 0x40, and the same end date.
                // Example: [A] becomes [A, A'], A is sent, and A' collects whatever comes next.
                val previousId = currentSession.id
                val previousCompletion = currentSession.getCompletion()
                val previousEndDate = currentSession.endDate

                currentSession = Session()
                currentSession.id = previousId
                currentSession.setCompletion(previousCompletion and 0x40.inv())
                currentSession.setEndDate(previousEndDate)

                sessions.add(currentSession)
            }

            // The tail is left out; every record before it is copied into the batch.
            if (sessions.size > 1 || currentSession.getCompletion() and 0x40 != 0)
            {
                sessionList = ArrayList(sessions.subList(0, sessions.size - 1))
            }
        }

        if (sessionList != null && sessionList!!.size > 0)
        {
            // Both flags are read from the tail before the request. First refresh holds until bit
            // 0x10 is set and replaces the small ads on success. Ads refresh needs geo info
            // (0x08), holds until bit 0x20 is set, and replaces the big and band ads.
            val isFirstRefresh = currentSession.getCompletion() and 0x10 == 0
            val isRefreshAds = currentSession.getCompletion() and 0x08 != 0 && currentSession.getCompletion() and 0x20 == 0
            // Batch records are reset to completion 0 before sending. If the request fails they
            // stay in the list with that value and go out again with the next batch.
            for (session in sessionList!!)
            {
                session.setCompletion(0)
            }

            CoroutineScope(Dispatchers.Main).launch {

                // Built inside the coroutine; identifier must be non-null here, or the !! throws
                // before the request is made.
                val parameter = SessionRequestParameter(
                    identifier!!,
                    sessionList!!,
                    isFirstRefresh,
                    isRefreshAds
                )
                // Any exception from the query is caught into a Result, so a network failure
                // reaches the retry branch below instead of ending the coroutine with an error.
                val response = runCatching {
                    SessionRequest.query(parameter)
                }

                if (response.isSuccess)
                {
                    response.getOrNull()?.let {
                        // Each status bit applies only its own part. For example, status 0x06
                        // updates the account and the device but leaves the batch queued, because
                        // 0x01 is not set.
                        if (it.getStatus() and 0x02 != 0)
                        {
                            // Once the server confirms the account, its id (if given), alias and
                            // email overwrite the settings copy and it stops being temporary, so
                            // later sessions send only its id.
                            val account = AnalyticsSettings.account

                            if (it.accountId != null)
                            {
                                account.id = it.accountId
                            }

                            account.alias = it.alias
                            account.email = it.email
                            account.isTemporary = false

                            AnalyticsSettings.account = account
                        }

                        if (it.getStatus() and 0x04 != 0)
                        {
                            // Likewise, a confirmed device stops being temporary, which makes
                            // startOrResumeSession send only its changed fields from then on.
                            val device = AnalyticsSettings.device

                            if (it.deviceId != null)
                            {
                                device.id = it.deviceId
                            }

                            device.isTemporary = false
                            AnalyticsSettings.device = device
                        }

                        if (it.getStatus() and 0x01 != 0)
                        {
                            // Removes exactly the records that were sent; the tail and any record
                            // added meanwhile stay. The first-refresh and ads bits are set on the
                            // tail so those flags are not requested again for this session, and
                            // the list is written back to settings.
                            synchronized(sessions)
                            {
                                for (session in parameter.sessions)
                                {
                                    sessions.remove(session)
                                }

                                if (isFirstRefresh)
                                {
                                    currentSession.setCompletion(currentSession.getCompletion() or 0x10)
                                }
                                if (isRefreshAds)
                                {
                                    currentSession.setCompletion(currentSession.getCompletion() or 0x20)
                                }

                                AnalyticsSettings.sessions = sessions
                            }
                        }

                        if (it.getStatus() and 0x08 != 0 && it.info != null)
                        {
                            val info = it.info

                            // The premium expiration date only moves forward: a later date
                            // replaces the stored one. An earlier or equal date is ignored, unless
                            // it formats to the fixed string compared below, in which case the
                            // stored date is cleared.
                            AnalyticsSettings.date = info.date
                            if (info.expirationDate != null)
                            {
                                val oldExpirationDate = AnalyticsSettings.premiumVersionExpirationDate
                                val formatter = Info.getDateFormat()
                                val newExpirationDateString = formatter.format(info.expirationDate)
                                if (oldExpirationDate == null || oldExpirationDate.before(info.expirationDate))
                                {
                                    AnalyticsSettings.premiumVersionExpirationDate = info.expirationDate
                                }
                                else if (newExpirationDateString == "010101")
                                {
                                    AnalyticsSettings.premiumVersionExpirationDate = null
                                }

                                // Builds a log value from the old and new dates. A stored date
                                // formatted as X and a new one as Y give "X-Y", or just "Y" when
                                // nothing was stored. The value is attached to the tail as a
                                // LogInfo.
                                var premiumVersionInfo = ""
                                if (oldExpirationDate != null)
                                {
                                    premiumVersionInfo = "%s-".format(formatter.format(oldExpirationDate))
                                }
                                premiumVersionInfo += newExpirationDateString

                                if (currentSession.getAccount() == null)
                                {
                                    currentSession.setAccount(Account(AnalyticsSettings.account.id))
                                }

                                val logInfo = LogInfo()
                                logInfo.platform = DevicePlatform.ANDROID
                                val locationInfo = AnalyticsSettings.locationInfo
                                logInfo.countryCode = locationInfo?.getCountryCode()
                                logInfo.value = premiumVersionInfo
                                currentSession.logInfo = logInfo

                                // Runs while state is still BUSY, so it only changes it to
                                // PENDING; the state block below then posts flushTask with no
                                // delay to send this log.
                                scheduleFlush(5)
                            }
                        }

                        if (isFirstRefresh)
                        {
                            // On first refresh the file cache is cleaned before the new small-ad
                            // list is saved and loaded into AdCacheManager.
                            FileCacheManager.cleanUp()

                            val smallAds = it.smallAds
                            AnalyticsSettings.smallAds = smallAds
                            AdCacheManager.initializeSmallAds(smallAds)
                        }

                        if (isRefreshAds)
                        {
                            val bigAds = it.bigAds
                            AnalyticsSettings.bigAds = bigAds
                            AdCacheManager.initializeBigAds(bigAds)

                            val bandAds = it.bandAds
                            AnalyticsSettings.bandAds = bandAds
                            AdCacheManager.initializeBandAds(bandAds)
                        }

                        // Releases the slot: BUSY goes back to READY, and PENDING, set by
                        // scheduleFlush during the request, becomes WAITING with an immediate
                        // flush.
                        synchronized(handler) {
                            when (state) {
                                SyncState.BUSY ->
                                {
                                    state = SyncState.READY
                                }
                                SyncState.PENDING ->
                                {
                                    state = SyncState.WAITING
                                    handler.postDelayed(flushTask, 0)
                                }
                                else ->
                                {
                                }
                            }
                        }
                    }
                }

                if (response.isFailure)
                {
                    // After a failure the unsent records stay queued, and flushTask is retried
                    // after RETRY_DELAY_IN_SECONDS, that is 20 × 1000 = 20000 ms.
                    synchronized(handler) {
                        state = SyncState.WAITING
                        handler.postDelayed(flushTask, 1000 * RETRY_DELAY_IN_SECONDS.toLong())
                    }
                }
            }
        }
    }

    /**
     * Requests a flush after delaySeconds without stacking timers. From READY, scheduleFlush(10)
     * posts for 10000 ms. A later scheduleFlush(5) while WAITING keeps that timer, and
     * scheduleFlush(0) replaces it with an immediate run.
     */
    private fun scheduleFlush(delaySeconds: Int)
    {
        synchronized(handler) {
            when (state) {
                SyncState.READY ->
                {
                    state = SyncState.WAITING
                    handler.postDelayed(flushTask, 1000 * delaySeconds.toLong())
                }
                SyncState.WAITING ->
                {
                    if (delaySeconds == 0)
                    {
                        handler.removeCallbacks(flushTask)
                        handler.postDelayed(flushTask, 0)
                    }
                }
                // A request is in flight, so the flush is deferred; sendSessions turns PENDING
                // into an immediate flush once the response has been handled.
                SyncState.BUSY ->
                {
                    state = SyncState.PENDING
                }
                else ->
                {
                }
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="public methods">
    fun initialize(identifier: UUID?, isDebug: Boolean)
    {
        // Debug mode is switched on through Consts before the session is opened.
        if (isDebug)
        {
            Consts.setDebug()
        }

        // Not forced, so the last stored session is resumed only if it ended less than 10 minutes
        // ago.
        startOrResumeSession(false)
        // startOrResumeSession schedules no flush itself, so setting the identifier afterwards is
        // enough for later flushes.
        this.identifier = identifier
    }

    fun initializeLocation(location: Location?, callback: (Exception?) -> Unit)
    {
        // Every path of this method calls callback with null. A call made while a lookup runs
        // returns straight away, without recording the new position.
        if (isLocating)
        {
            callback(null)
            return
        }
        if (location != null)
        {
            updateLocation(location.latitude, location.longitude)

            val locationInfo = AnalyticsSettings.locationInfo
            // A saved lookup is reused, skipping the Geocoder call, when it has a location,
            // country and city and the new position is within 100 as Helper.getDistance measures
            // it.
            if (locationInfo != null && locationInfo.getLocation() != null
                && !Helper.isNullOrEmpty(locationInfo.getCountryCode())
                && !Helper.isNullOrEmpty(locationInfo.getCity())
                && Helper.getDistance(locationInfo.getLocation(), location) <= 100)
            {
                this.updateGeoInfo(locationInfo.getCountryCode(), locationInfo.getCity())
                callback(null)
                return
            }

            isLocating = true

            // The Geocoder query runs on the IO dispatcher, and its result is handled back on
            // Main, where isLocating is cleared.
            CoroutineScope(Dispatchers.Main).launch {
                val geocoder = Geocoder(Helper.getContext(), Locale.getDefault())
                val result = runCatching {
                    withContext(Dispatchers.IO) {
                        geocoder.getFromLocation(location.latitude, location.longitude, 1)
                    }
                }

                isLocating = false

                if (result.isSuccess)
                {
                    // The first address found is saved as the new LocationInfo. A missing country
                    // or city, no address at all, or a failed lookup is sent as "--".
                    result.getOrNull()?.firstOrNull()?.let {
                        val countryCode = it.countryCode
                        val city = it.locality

                        val info = LocationInfo()
                        info.countryCode = countryCode
                        info.city = city
                        info.location = location
                        AnalyticsSettings.locationInfo = info

                        updateGeoInfo(countryCode ?: "--", city ?: "--")
                    } ?: run {
                        updateGeoInfo("--", "--")
                    }

                    callback(null)
                }

                if (result.isFailure)
                {
                    updateGeoInfo("--", "--")
                    callback(null)
                }
            }
        }
        else
        {
            // Without a location the session gets 0.0, 0.0 and null geo values; this still sets
            // bits 0x04 and 0x08, so start can flush.
            updateLocation(0.0, 0.0)
            updateGeoInfo(null, null)
            callback(null)
        }
    }

    fun logAd(ad: Ad, format: AdFormat?, logType: LogType?)
    {
        // Only the ad's id and language code are copied into the log. After start, ad logs flush
        // at once, while events wait 5 seconds; before start, both just accumulate in the tail.
        synchronized(sessions)
        {
            if (currentSession.adLogs == null)
            {
                currentSession.adLogs = ArrayList()
            }

            val adLog = AdLog()
            adLog.ad = Ad(ad.id, ad.languageCode)
            adLog.logType = logType
            adLog.format = format
            adLog.dateTime = Date()

            currentSession.adLogs.add(adLog)
            // The end date is updated on every log, so the 10-minute resume check in
            // startOrResumeSession measures from the last activity.
            currentSession.endDate = Date()

            if (currentSession.getCompletion() and 0x01 != 0)
            {
                currentSession.setCompletion(currentSession.getCompletion() or 0x40)
                scheduleFlush(0)
            }
        }
    }

    fun logEvent(eventValue: String?)
    {
        synchronized(sessions)
        {
            if (currentSession.events == null)
            {
                currentSession.events = ArrayList()
            }

            val event = Event()
            event.date = Date()
            event.value = eventValue

            currentSession.events.add(event)
            currentSession.endDate = Date()

            // Events flush after 5 seconds; further events within that window find the state
            // WAITING with a non-zero delay and join the same request.
            if (currentSession.getCompletion() and 0x01 != 0)
            {
                currentSession.setCompletion(currentSession.getCompletion() or 0x40)
                scheduleFlush(5)
            }
        }
    }

    fun logInfo(info: LogInfo?)
    {
        synchronized(sessions)
        {
            // The record gets an account holding the stored id if it has none. The info replaces
            // any earlier logInfo on the tail and is flushed at once after start.
            if (currentSession.account == null)
            {
                currentSession.setAccount(Account(AnalyticsSettings.account.id))
            }

            currentSession.logInfo = info

            if (currentSession.getCompletion() and 0x01 != 0)
            {
                currentSession.setCompletion(currentSession.getCompletion() or 0x40)
                scheduleFlush(0)
            }
        }
    }

    fun onPause()
    {
        synchronized(sessions)
        {
            // The end date marks when the pause began and feeds the 10-minute check. Bit 0x02
            // tells onResume that a pause happened, and the list is persisted even before start.
            if (currentSession.getCompletion() and 0x01 != 0)
            {
                currentSession.endDate = Date()
                currentSession.setCompletion(currentSession.getCompletion() or 0x02 or 0x40)
            }

            AnalyticsSettings.sessions = sessions
        }
    }

    fun onResume()
    {
        synchronized(sessions)
        {
            // Only a paused session resumes. Forcing startOrResumeSession makes it continue the
            // last stored record, when the list is not empty, however long the pause lasted; the
            // changes then flush after 5 seconds.
            if (currentSession.getCompletion() and 0x02 != 0)
            {
                currentSession.setCompletion(currentSession.getCompletion() and 0x02.inv())

                startOrResumeSession(true)
                scheduleFlush(5)
            }
        }
    }

    fun setEmail(email: String?)
    {
        synchronized(sessions)
        {
            val account = AnalyticsSettings.account
            // Nothing happens when the email is unchanged. Otherwise the new value goes on the
            // account from AnalyticsSettings and on the tail's account, which is created with the
            // stored id and temporary flag if missing; once started, it flushes after 10 seconds.
            if (!Helper.equals(account.email, email))
            {
                account.email = email

                if (currentSession.account == null)
                {
                    currentSession.account = Account(account.id, account.isTemporary)
                }

                currentSession.account.email = email

                if (currentSession.getCompletion() and 0x01 != 0)
                {
                    currentSession.setCompletion(currentSession.getCompletion() or 0x40)
                    scheduleFlush(10)
                }
            }
        }
    }

    fun start()
    {
        // If geo info is already there, starting flushes at once. Otherwise only the started bit
        // is set, and updateGeoInfo sends the session when country and city arrive.
        if (currentSession.getCompletion() and 0x08 != 0)
        {
            currentSession.setCompletion(currentSession.getCompletion() or 0x01 or 0x40)
            scheduleFlush(0)
        }
        else
        {
            currentSession.setCompletion(currentSession.getCompletion() or 0x01)
        }
    }
    // </editor-fold>

    var email: String?
        get() = AnalyticsSettings.account.email
        /**
         * Renamed for the JVM, because a setter compiled as setEmail would clash with the
         * setEmail(String?) method above.
         */
        @JvmName("setEmailValue") set(value) = setEmail(value)

    interface InitializationListener
    {
        fun onInitialized(exception: Exception?)
    }

    companion object {
        // <editor-fold defaultstate="collapsed" desc="fields">
        private val TAG = AnalyticsManager::class.java.simpleName

        const val IS_PREVIEW = false
        /**
         * Seconds to wait between a failed request and the next attempt.
         */
        const val RETRY_DELAY_IN_SECONDS = 20

        /**
         * JvmField exposes this as a plain static field to Java callers.
         */
        @JvmField
        var googleApiKey: String? = null

        /**
         * Volatile so a thread reading it sees an instance written by another thread.
         */
        @Volatile
        private var sharedInstance: AnalyticsManager? = null

        /**
         * JvmName keeps the property getter from clashing with the getAccountId() function below.
         */
        @get:JvmName("accountIdValue")
        val accountId: UUID
            get() = AnalyticsSettings.account.id

        // Function forms of accountId and instance, which callers use as well.
        fun getAccountId() = accountId

        /**
         * JvmStatic lets Java call getInstance() on the class, alongside the instance property,
         * whose getter is renamed to avoid the clash.
         */
        @JvmStatic
        fun getInstance() = instance
        // </editor-fold>

        // METHOD ----------------------------------------------------------------------------------------------------------------------------//

        @JvmStatic
        @get:JvmName("instanceValue")
        val instance: AnalyticsManager
            get() {
                // Created on first access; later accesses return the same object.
                if (sharedInstance == null) {
                    sharedInstance = AnalyticsManager()
                }
                return sharedInstance!!
            }
    }

}
