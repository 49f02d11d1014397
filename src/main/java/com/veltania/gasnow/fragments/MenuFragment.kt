/*
 * Shows a menu of touchable rows and, when a finger lifts from one, runs that row's action. Rows
 * open other activities with a slide animation, start an itinerary, open an alias editor, confirm
 * adding a station, or remove ads. Several branches cast the host activity to MapActivity to reach
 * its location manager, analytics and UI methods, so the fragment expects to be hosted there. The
 * alias editor talks to AliasRequest through a listener whose coroutines run on the activity's
 * lifecycleScope, and it reports results back through callbacks.
 */
package com.veltania.gasnow.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.veltania.adnow.AnalyticsSettings
import com.veltania.adnow.entities.Account
import com.veltania.core.entities.AdMode
import com.veltania.core.entities.IconType
import com.veltania.core.entities.MessageInfo
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.activities.MapActivity
import com.veltania.gasnow.activities.OtherAppsActivity
import com.veltania.gasnow.activities.PaidOptionsActivity
import com.veltania.gasnow.activities.PriceAlertActivity
import com.veltania.gasnow.activities.SettingsActivity
import com.veltania.gasnow.activities.StationActivity
import com.veltania.gasnow.activities.VehiclesActivity
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.requests.AliasRequest
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.views.AliasView
import com.veltania.gasnow.views.MessageView
import com.veltania.gasnow.views.WaitView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class MenuFragment: Fragment() {

    /**
     * Holds the alias editor most recently opened from the profile row; a new one replaces it on
     * each tap.
     */
    private var aliasView: AliasView? = null

    /**
     * The lint warning is suppressed because the rows react through touch listeners instead of
     * click listeners.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View =inflater.inflate(R.layout.menu_fragment, container, false)
        // Every id must resolve to a LinearLayout in menu_fragment, because the loop casts each
        // lookup to that type before attaching the listener.
        val ids = intArrayOf(R.id.menu_vehicles_layout, R.id.menu_itinerary_layout, R.id.menu_price_alert_layout, R.id.menu_add_layout, R.id.menu_profile_layout, R.id.menu_options_layout, R.id.menu_remove_ad_layout, R.id.menu_apps_layout, R.id.menu_settings_layout)
        for (id in ids)
            (view.findViewById<View?>(id) as LinearLayout).setOnTouchListener{ v, event -> onMenuTouch(this, v, event) }

        return view;
    }

    /**
     * Acts only on ACTION_UP but returns true for every event, so each row consumes the down and
     * move events and still receives the final up event of the gesture.
     */
    private fun onMenuTouch(fragment: MenuFragment, view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            when(view.id) {

                // These activities start from the host activity with a request code, so their
                // results come back to the host's onActivityResult rather than to this fragment.
                R.id.menu_vehicles_layout -> fragment.activity?.let {
                    it.startActivityForResult(Intent(it, VehiclesActivity::class.java), Consts.VEHICLES_REQUEST_CODE)
                    it.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                }

                R.id.menu_apps_layout -> fragment.activity?.let {
                    it.startActivityForResult(Intent(it, OtherAppsActivity::class.java), Consts.OTHER_APPS_REQUEST_CODE)
                    it.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                }

                R.id.menu_price_alert_layout -> fragment.activity?.let {
                    it.startActivityForResult(Intent(it, PriceAlertActivity::class.java), Consts.PRICE_ALERT_REQUEST_CODE)
                    it.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                }

                R.id.menu_options_layout -> fragment.activity?.let {
                    it.startActivityForResult(Intent(it, PaidOptionsActivity::class.java), Consts.PAID_OPTIONS_REQUEST_CODE)
                    it.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                }

                // Casts the host to MapActivity to reach its location manager and its setItinerary
                // method.
                R.id.menu_itinerary_layout -> (fragment.activity as AppCompatActivity).let { activity ->
                    activity as MapActivity
                    // Without a location, non-premium users are first asked to enable it
                    if (activity.locationManager.location == null && !AnalyticsSettings.isPremiumVersion() && ApplicationSettings.configuration.applicationInfo?.adMode != AdMode.NOT_DEFINED) {
                        // The prompt appears only when all three conditions hold; a premium user,
                        // or an ad mode of NOT_DEFINED, goes straight to the itinerary even
                        // without a location.
                        MessageView(activity).show(MessageInfo(IconType.INFORMATION, R.string.information, R.string.location_required, arrayOf(R.string.activate, R.string.cancel), true)) {
                            // Index 0 is the activate button; cancel, at index 1, matches no
                            // branch and only dismisses the message.
                            when(it) {
                                0 -> {
                                    // If location services are off, the system location settings
                                    // open; otherwise location is on but still unavailable, so the
                                    // app's own details page opens instead.
                                    if (!activity.locationManager.isLocationEnabled)
                                        fragment.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                                    else fragment.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.veltania.gasnow")))
                                }
                            }
                        }
                    }
                    else {
                        activity.analytics.logEvent(Analytics.Event.SET_ITINERARY)
                        activity.setItinerary()
                    }
                }

                // Reads the stored account and opens the editor with its current alias, so the
                // listener can update that same account object after a save.
                R.id.menu_profile_layout -> fragment.activity?.let {
                    it as MapActivity
                    it.analytics.logEvent(Analytics.Event.ALIAS)
                    val account = AnalyticsSettings.getAccount()
                    val aliasView = AliasView(it)
                    fragment.aliasView = aliasView
                    aliasView.show(account.alias, aliasViewListener(account, it))
                }

                R.id.menu_add_layout -> fragment.activity?.let {
                    it as MapActivity
                    val messageView = MessageView(it)
                    // Adding a station requires a known location; with one, the user confirms
                    // first, and without one, only an error message is shown.
                    if (it.locationManager.location != null) {
                        messageView.show(MessageInfo(IconType.INFORMATION, R.string.information, R.string.add_station_physical_presence, arrayOf(R.string._continue, R.string.cancel), true)) { index ->
                            when(index) {
                                0 -> {
                                    it.analytics.logEvent(Analytics.Event.ADD_STATION)
                                    val intent = Intent(it, StationActivity::class.java)
                                    // StationActivity receives menu_index 0 as its starting
                                    // section.
                                    intent.putExtra("menu_index", 0)
                                    it.startActivity(intent)
                                    it.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                                }
                            }
                        }
                    }
                    else messageView.show(MessageInfo(IconType.ERROR, R.string.error, R.string.add_station_location_required))
                }

                R.id.menu_remove_ad_layout -> fragment.activity?.let { (it as MapActivity).removeAd() }

                R.id.menu_settings_layout -> fragment.activity?.let {
                    it.startActivityForResult(Intent(it, SettingsActivity::class.java), Consts.SETTINGS_REQUEST_CODE)
                    it.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                }
            }
        }
        return true
    }

    /**
     * Builds a listener that captures the account and the activity, so save can write the new
     * alias into the account and refresh the activity's display.
     */
    private fun aliasViewListener(account: Account, activity: MapActivity) = object: AliasView.Listener {
        override fun isAvailable(alias: String, callback: (isAvailable: Boolean) -> Unit) {
            // Runs on the activity's lifecycleScope, so the request is cancelled when the
            // activity's lifecycle ends.
            activity.lifecycleScope.launch {
                runCatching {
                    // A CHECK query whose non-null, non-empty response counts as available; a null
                    // or empty response reports the alias as unavailable.
                    AliasRequest.query(AliasRequest.RequestMode.CHECK, alias)
                }.onSuccess { response: String? ->
                    callback(!response.isNullOrEmpty())
                }.onFailure { ex ->
                    if (ex is CancellationException) throw ex
                    // runCatching also catches CancellationException, so the line above rethrows
                    // it to let cancellation propagate; any other failure reports unavailable and
                    // shows the error.
                    callback(false)
                    MessageView(activity).show(MessageInfo(ex as Exception))
                }
            }
        }

        override fun save(alias: String, callback: (isSaved: Boolean) -> Unit) {
            activity.lifecycleScope.launch {
                // The wait view covers view_layout while the SAVE request runs and is hidden on
                // both the success path and the failure path.
                val waitView = WaitView(activity.findViewById(R.id.view_layout), false)
                waitView.setLoading(true)
                runCatching {
                    AliasRequest.query(AliasRequest.RequestMode.SAVE, alias)
                }.onSuccess { response: String? ->
                    waitView.setLoading(false)
                    // The alias stored is the one returned by the server, not the one typed. A
                    // null or empty response hides the wait view without calling the callback.
                    if (!response.isNullOrEmpty()) {
                        account.alias = response
                        // The account is persisted before the activity refreshes its alias
                        // display, so setAlias reads the new value.
                        AnalyticsSettings.setAccount(account)
                        activity.setAlias()
                        callback(true)
                    }
                }.onFailure { ex ->
                    if (ex is CancellationException) throw ex
                    waitView.setLoading(false)
                    callback(false)
                    MessageView(activity).show(MessageInfo(ex as Exception))
                }
            }
        }
    }

    companion object {
        private val TAG = MenuFragment::class.java.simpleName
    }
}
