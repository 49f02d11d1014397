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

/**
 * Process-wide cache over two preference stores; each value loads lazily on first read, and every
 * setter persists before updating memory.
 */
internal object AnalyticsSettings {
    private var adOn: Boolean? = null
    private var date: Date? = null
    private var sessions: ArrayList<Session>?= null
    private var device: Device? =null
    @Volatile
    private var account: Account? =null

    @JvmStatic
    var locationInfo: LocationInfo? = null
        get() {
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
            if (field == null) {
                // A missing stored list is cached as empty, so this getter never returns null.
                field = PreferenceHelper.loadList("smallAds", Ad::class.java) ?: ArrayList()
            }

            return field
        }
        set(value) {
            PreferenceHelper.saveList("smallAds", value)
            field =value
        }

    @JvmStatic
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
            // Non-premium users always get ads; premium users only when the stored flag is true,
            // with a missing flag read as false.
            return !isPremiumVersion || adOn!!
        }

    var premiumVersionExpirationDate: Date? = null
        get() {
            if (field == null) {
                var info: String? = UserPreferenceHelper.loadString("info")

                // from now on we store the info in user preferences
                if (info == null) {
                    info = PreferenceHelper.loadString("info")
                    if (info != null) {
                        UserPreferenceHelper.saveString("info", info)
                        // Clearing the legacy copy after moving it makes this migration run once.
                        PreferenceHelper.saveString("info", null)
                    }
                }
                if (!TextUtils.isEmpty(info)) {
                    val decrypted = Helper.decrypt(info!!)
                    val data = decrypted.split("\\|".toRegex()).toTypedArray()
                    if (data.size == 2) {
                        val accountInfo = data[0]
                        // Info is "<account id>|<offset>"; it only counts for the current account,
                        // so a different or regenerated account id drops the expiry.
                        if (accountInfo == getAccount().id.toString()) {
                            val millisSinceStartEpoch = data[1].toLong()
                            // A non-positive offset leaves the date null, which means not premium.
                            if (millisSinceStartEpoch > 0) {
                                field = Date(millisSinceStartEpoch + 1420066860L)
                            }
                        }
                    }
                }
            }
            return field
        }
        set(date) {
            // Reference comparison: assigning the same instance skips the write; null erases the
            // stored info.
            if (field !== date) {
                var info: String? = null
                if (date != null) {
                    val startDate = Date(1420066860L)
                    // The stored offset is taken from the same constant the getter adds back, so a
                    // save then load restores date.time.
                    val millisSinceStartEpoch = date.time - startDate.time
                    info = Helper.encrypt(getAccount().id.toString() + "|" + millisSinceStartEpoch)
                }
                UserPreferenceHelper.saveString("info", info)
                field = date
            }
        }

    fun getAccount(): Account {
        if (account == null) {
            account = UserPreferenceHelper.loadObject("account", Account::class.java)
            // Tries the legacy store next and clears it after moving; otherwise builds a temporary
            // account whose anonymous code equals its random UUID.
            if (account == null) {
                account = PreferenceHelper.loadObject("account", Account::class.java)
                if (account != null) {
                    PreferenceHelper.saveObject("account", null)
                } else {
                    account = Account()
                    account!!.id = UUID.randomUUID()
                    account!!.anonymousCode = account!!.id.toString()
                    account!!.isTemporary = true
                }
                // Persisting here keeps a generated id stable across launches.
                setAccount(account!!)
            }
        }
        return account!!
    }

    fun setAccount(account: Account) {
        UserPreferenceHelper.saveObject("account", account)
        this.account = account
    }

    fun getDate(): Date {
        // The first call fixes the reference time, and premium expiry is judged against it until
        // setDate replaces it.
        if (date == null) {
            date = Date()
        }
        return date!!
    }

    fun setDate(date: Date) {
        this.date = date
    }

    fun getDevice(): Device {
        if (device == null) {
            device = UserPreferenceHelper.loadObject("device", Device::class.java)
            // Same migration and temporary fallback as getAccount, with code set to the id.
            if (device == null) {
                device = PreferenceHelper.loadObject("device", Device::class.java)
                if (device != null) {
                    PreferenceHelper.saveObject("device", null)
                } else {
                    device = Device()
                    device!!.id = UUID.randomUUID()
                    device!!.code = device!!.id.toString()
                    device!!.isTemporary = true
                }
                setDevice(device!!) }
        }
        return device!!
    }

    fun setDevice(device: Device) {
        UserPreferenceHelper.saveObject("device", device)
        this.device = device
    }

    fun getSessions(): ArrayList<Session> {
        if (sessions == null) {
            // Sessions live only in the legacy store.
            sessions = PreferenceHelper.loadList("sessions", Session::class.java) as ArrayList<Session>? ?: ArrayList()

        }
        return sessions!!
    }

    fun setSessions(sessions: ArrayList<Session>) {
        PreferenceHelper.saveList("sessions", sessions)
        this.sessions = sessions
    }
    @JvmStatic
    val isPremiumVersion: Boolean
        get() {
            val expirationDate = premiumVersionExpirationDate
            // Premium only while a decoded expiry exists and lies strictly after getDate().
            return expirationDate != null && getDate().before(expirationDate)
        }
}
