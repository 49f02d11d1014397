/*
 * Holds process-wide analytics and ad state, loading most values lazily from preference storage on
 * first access and writing them back through their setters. Account, device and the premium record
 * live in UserPreferenceHelper, and on first read a copy still found in PreferenceHelper is moved
 * over and the old one cleared. Ad lists, the splash ad, sessions and location info stay in
 * PreferenceHelper. Premium status links them: the encrypted expiration record must match the
 * current account id, and isAdOn and isPremiumVersion derive from it and the cached date.
 */
package com.veltania.adnow

import android.text.TextUtils
import com.veltania.adnow.entities.Account
import com.veltania.adnow.entities.Ad
import com.veltania.adnow.entities.Device
import com.veltania.adnow.entities.LocationInfo
import com.veltania.adnow.entities.Session
import com.veltania.adnow.utilities.Helper
import com.veltania.adnow.utilities.PreferenceHelper
import com.veltania.adnow.utilities.UserPreferenceHelper
import java.util.Date
import java.util.UUID

internal object AnalyticsSettings {
    /**
     * Null means not read yet; isAdOn fills it once and never reloads it.
     */
    private var adOn: Boolean? = null
    /**
     * Reference instant for premium checks, fixed by the first getDate call and replaced only by
     * setDate.
     */
    private var storedDate: Date? = null
    private var storedSessions: ArrayList<Session>?= null
    private var storedDevice: Device? =null
    @Volatile
    private var storedAccount: Account? =null

    // Property forms of getAccount/setAccount, getDevice/setDevice, getSessions/setSessions and
    // getDate/setDate, which callers use as well.
    var account: Account
        @JvmName("accountValue") get() = getAccount()
        @JvmName("accountValue") set(value) = setAccount(value)

    var device: Device
        @JvmName("deviceValue") get() = getDevice()
        @JvmName("deviceValue") set(value) = setDevice(value)

    var sessions: ArrayList<Session>
        @JvmName("sessionsValue") get() = getSessions()
        @JvmName("sessionsValue") set(value) = setSessions(value)

    var date: Date
        @JvmName("dateValue") get() = getDate()
        @JvmName("dateValue") set(value) = setDate(value)

    @JvmStatic
    @get:JvmName("locationInfoValue") @set:JvmName("locationInfoValue")
    var locationInfo: LocationInfo? = null
        get() {
            // A null load leaves the field null, so every read retries until a value is stored.
            if (field == null) {
                field = PreferenceHelper.loadObject("locationInfo", LocationInfo::class.java)
            }
            return field
        }
        set(value) {
            PreferenceHelper.saveObject("locationInfo",value)
            field = value
        }



    @JvmStatic
    var smallAds: List<Ad>? = null
        get() {
            // An empty list replaces a missing one, so reads return non-null; assigning null
            // clears the cache and the next read loads again. bigAds and bandAds follow this
            // pattern under their own keys.
            if (field == null) {
                field = PreferenceHelper.loadList("smallAds", Ad::class.java) ?: ArrayList()
            }

            return field
        }
        set(value) {
            PreferenceHelper.saveList("smallAds", value)
            field =value
        }

    @JvmStatic
    @get:JvmName("splashAdValue") @set:JvmName("splashAdValue")
    var splashAd: Ad? = null
        get() {
            if (field == null) {
                field = PreferenceHelper.loadObject("splashAd", Ad::class.java)
            }
            return field
        }
        set(value) {
            PreferenceHelper.saveObject("splashAd", value)
            field = value
        }

    var bigAds: List<Ad>? = null
        get() {
            if (field == null) {
                field = PreferenceHelper.loadList("bigAds", Ad::class.java) ?: ArrayList()
            }

            return field
        }
        set(value) {
            PreferenceHelper.saveList("bigAds", value)
            field = value
        }

    var bandAds: List<Ad>? = null
        get() {
            if (field == null) {
                field = PreferenceHelper.loadList("bandAds", Ad::class.java) ?: ArrayList()
            }

            return field
        }
        set(value) {
            PreferenceHelper.saveList("bandAds", value)
            field =value
        }

    @JvmStatic
    val isAdOn: Boolean
        get() {
            if (adOn == null) {
                adOn = PreferenceHelper.loadBoolean("isAdOn")
            }
            if (adOn == null) {
                adOn = false
            }
            // Ads are always on for non-premium users; for a premium user the stored flag decides.
            // Example: premium with nothing stored gives false, not premium gives true whatever
            // the flag.
            return !isPremiumVersion || adOn!!
        }

    var premiumVersionExpirationDate: Date? = null
        get() {
            // The date is cached only when the record is valid; otherwise each read repeats the
            // lookup and decryption.
            if (field == null) {
                var info: String? = UserPreferenceHelper.loadString("info")

                // from now on we store the info in user preferences
                if (info == null) {
                    // Migrates a record found only in the older store by copying it over and
                    // clearing the old key.
                    info = PreferenceHelper.loadString("info")
                    if (info != null) {
                        UserPreferenceHelper.saveString("info", info)
                        PreferenceHelper.saveString("info", null)
                    }
                }
                if (!TextUtils.isEmpty(info)) {
                    val decrypted = Helper.decrypt(info!!)
                    // The record must split into exactly two parts, account id and millisecond
                    // count; a record for another account id is ignored, so switching account
                    // drops premium.
                    val data = decrypted.split("\\|".toRegex()).toTypedArray()
                    if (data.size == 2) {
                        val accountInfo = data[0]
                        if (accountInfo == getAccount().id.toString()) {
                            val millisSinceStartEpoch = data[1].toLong()
                            if (millisSinceStartEpoch > 0) {
                                // Adds back the offset the setter subtracts, so a saved instant
                                // reloads unchanged; a count of zero or less gives no date.
                                field = Date(millisSinceStartEpoch + 1420066860L)
                            }
                        }
                    }
                }
            }
            return field
        }
        set(date) {
            // Identity check: reassigning the same Date instance skips the write, while an equal
            // but distinct Date is written again.
            if (field !== date) {
                var info: String? = null
                if (date != null) {
                    val startDate = Date(1420066860L)
                    val millisSinceStartEpoch = date.time - startDate.time
                    // Binding the current account id into the record is what the getter's id check
                    // compares against.
                    info = Helper.encrypt(getAccount().id.toString() + "|" + millisSinceStartEpoch)
                }
                UserPreferenceHelper.saveString("info", info)
                field = date
            }
        }

    fun getAccount(): Account {
        // Lookup order: cached field, user preferences, the older store (whose copy is then
        // cleared), and finally a new temporary account whose random UUID doubles as its anonymous
        // code.
        if (storedAccount == null) {
            storedAccount = UserPreferenceHelper.loadObject("account", Account::class.java)
            if (storedAccount == null) {
                storedAccount = PreferenceHelper.loadObject("account", Account::class.java)
                if (storedAccount != null) {
                    PreferenceHelper.saveObject("account", null)
                } else {
                    storedAccount = Account()
                    storedAccount!!.id = UUID.randomUUID()
                    storedAccount!!.anonymousCode = storedAccount!!.id.toString()
                    storedAccount!!.isTemporary = true
                }
                // Saves whichever account was found or created into user preferences, so later
                // loads find it there.
                setAccount(storedAccount!!)
            }
        }
        return storedAccount!!
    }

    fun setAccount(account: Account) {
        UserPreferenceHelper.saveObject("account", account)
        this.storedAccount = account
    }

    fun getDate(): Date {
        // Later calls return this same instant, so isPremiumVersion compares against it rather
        // than the live clock unless setDate is called.
        if (storedDate == null) {
            storedDate = Date()
        }
        return storedDate!!
    }

    fun setDate(date: Date) {
        this.storedDate = date
    }

    fun getDevice(): Device {
        // Same lookup and migration order as getAccount; a new device's code is its random id.
        if (storedDevice == null) {
            storedDevice = UserPreferenceHelper.loadObject("device", Device::class.java)
            if (storedDevice == null) {
                storedDevice = PreferenceHelper.loadObject("device", Device::class.java)
                if (storedDevice != null) {
                    PreferenceHelper.saveObject("device", null)
                } else {
                    storedDevice = Device()
                    storedDevice!!.id = UUID.randomUUID()
                    storedDevice!!.code = storedDevice!!.id.toString()
                    storedDevice!!.isTemporary = true
                }
                setDevice(storedDevice!!) }
        }
        return storedDevice!!
    }

    fun setDevice(device: Device) {
        UserPreferenceHelper.saveObject("device", device)
        this.storedDevice = device
    }

    fun getSessions(): ArrayList<Session> {
        if (storedSessions == null) {
            // The returned list is the cached instance; changes to it reach storage only when
            // setSessions saves a list.
            storedSessions = PreferenceHelper.loadList("sessions", Session::class.java) as ArrayList<Session>? ?: ArrayList()

        }
        return storedSessions!!
    }

    fun setSessions(sessions: ArrayList<Session>) {
        PreferenceHelper.saveList("sessions", sessions)
        this.storedSessions = sessions
    }

    fun getLocationInfo() = locationInfo

    fun getSplashAd() = splashAd

    fun setSplashAd(ad: Ad?) {
        splashAd = ad
    }

    fun isPremiumVersion() = isPremiumVersion

    @JvmStatic
    @get:JvmName("isPremiumVersionValue")
    val isPremiumVersion: Boolean
        get() {
            val expirationDate = premiumVersionExpirationDate
            // True only while an expiration exists and the cached date is strictly before it.
            return expirationDate != null && getDate().before(expirationDate)
        }
}
