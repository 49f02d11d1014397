/*
 * Keeps one editing state in fields: the edits, spinner, brand, price list, opening hours,
 * payments, services and value logs. load fills this state from the intent, and toPushPin turns it
 * back into a StationPushPin. Changes are found by comparing that pin's JSON with a snapshot taken
 * right after loading, and the result shows or hides undo and save on the edit pages. The recycler
 * adapters share the same list, map and set instances, so load refills them in place and every
 * change is followed by an adapter refresh. Saving runs StationSaveRequest in lifecycleScope
 * behind a WaitView. A LocationManagerEx tracks the position between onStart and onStop for both
 * save and addStation.
 */
package com.veltania.gasnow.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltania.adnow.utilities.Helper
import com.veltania.adnow.utilities.LocationManagerEx
import com.veltania.core.entities.IconType
import com.veltania.core.entities.Item
import com.veltania.core.entities.MessageInfo
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.Brand
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.FuelPrice
import com.veltania.gasnow.entities.OpeningHours
import com.veltania.gasnow.entities.OpeningHoursType
import com.veltania.gasnow.entities.Payment
import com.veltania.gasnow.entities.PickerItem
import com.veltania.gasnow.entities.Service
import com.veltania.gasnow.entities.SettingsItem
import com.veltania.gasnow.entities.StationPushPin
import com.veltania.gasnow.entities.ValueLog
import com.veltania.gasnow.entities.ValueType
import com.veltania.gasnow.fragments.PickerFragment
import com.veltania.gasnow.requests.StationSaveRequest
import com.veltania.gasnow.requests.StationSaveRequest.ItemType
import com.veltania.gasnow.requests.StationSaveRequest.PropertyType
import com.veltania.gasnow.utilities.ActivityAnalytics
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.Utilities
import com.veltania.gasnow.utilities.getActivity
import com.veltania.gasnow.views.BrandAdapterMode
import com.veltania.gasnow.views.BrandRecyclerAdapter
import com.veltania.gasnow.views.FuelPriceEditRecyclerAdapter
import com.veltania.gasnow.views.MessageView
import com.veltania.gasnow.views.OpeningHoursEditRecyclerAdapter
import com.veltania.gasnow.views.PaymentAdapterMode
import com.veltania.gasnow.views.PaymentRecyclerAdapter
import com.veltania.gasnow.views.ServiceAdapterMode
import com.veltania.gasnow.views.ServiceRecyclerAdapter
import com.veltania.gasnow.views.SpinnerAdapter
import com.veltania.gasnow.views.SpinnerAdapterMode
import com.veltania.gasnow.views.WaitView
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Station editor. "menu_index" 0 adds a new station (name, brand, address, prices, photo), which
 * is then placed and submitted on the map (MapActivity "push_pin", "photo_file_path", then
 * StationFragment, which brings this screen back with "close"). Pages 2-6 edit the information,
 * fuel prices, opening hours, payments or services of the station given in the extras, save them
 * as a PROPERTY and return 301 with the station extras.
 */
class StationActivity : AppCompatActivity(), ActivityAnalytics {

    override lateinit var analytics: Analytics
    private lateinit var locationManager: LocationManagerEx

    /**
     * 0 adds a station, and 2 to 6 pick an edit page, which sets the title, the visible views and
     * the saved property.
     */
    private var menuIndex = 0
    private lateinit var id: UUID
    /**
     * Changed only by the brand grid; load does not read a brand, so undo keeps the chosen one.
     */
    private var brand = Brand._DEFAULT
    /**
     * Spinner positions index this list, so its order must match the adapter's items.
     */
    private val countries = Utilities.codeCountries.values.toList()
    private val fuelPrices = ArrayList<FuelPrice>()
    private val openingHoursTypes = ArrayList<OpeningHoursType>()
    /**
     * Keyed by the opening-hours type key; openingHoursTypes lists which keys are shown.
     */
    private val openingHours = HashMap<String, OpeningHours>()
    private val openingHoursLogs = HashMap<String, ValueLog>()
    private val payments = HashSet<Payment>()
    private val services = HashSet<Service>()
    /**
     * load replaces this map instead of refilling it, and no adapter holds it.
     */
    private var valueLogs = HashMap<String, ValueLog>()
    /**
     * JSON of the state right after loading; while it is null, updateButtonStates does nothing.
     */
    private var savedSnapshot: String? = null
    /**
     * Named after the station id, so the camera writes to a fixed path; a new station gets a
     * random id on each launch.
     */
    private lateinit var photoFile: File

    private lateinit var nameEdit: EditText
    private lateinit var addressEdit: EditText
    private lateinit var postcodeEdit: EditText
    private lateinit var cityEdit: EditText
    private lateinit var phoneEdit: EditText
    private lateinit var countrySpinner: Spinner
    private lateinit var undoButton: ImageButton
    private lateinit var saveButton: ImageButton
    /**
     * Holds every list view, so undo and the pickers can refresh all the adapters at once.
     */
    private val recyclerViews = ArrayList<RecyclerView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.station_activity)
        analytics = Analytics(this, Analytics.Screen.STATION)
        locationManager = LocationManagerEx(this)
        // Has to be ready before onStart starts the location updates.
        locationManager.initialize()

        menuIndex = intent.getIntExtra("menu_index", 0)
        // With no id extra, the screen is adding a new station, which gets a random UUID.
        id = intent.getSerializableExtra("id") as? UUID ?: UUID.randomUUID()
        photoFile = File(filesDir, "station_$id.jpg")

        nameEdit = findViewById(R.id.name_edit)
        addressEdit = findViewById(R.id.address_edit)
        postcodeEdit = findViewById(R.id.postcode_edit)
        cityEdit = findViewById(R.id.city_edit)
        phoneEdit = findViewById(R.id.phone_edit)
        countrySpinner = findViewById(R.id.country_spinner)
        countrySpinner.adapter = SpinnerAdapter(this, SpinnerAdapterMode.TEXT,
            ArrayList(countries.mapIndexed { index, country -> Item(index, country.name) }), R.layout.spinner_item)
        undoButton = findViewById(R.id.undo_button)
        saveButton = findViewById(R.id.save_button)
        undoButton.visibility = View.GONE
        // Edit pages show save only after a change, while the add page always shows it.
        saveButton.visibility = if (menuIndex == 0) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.title_text).setText(when (menuIndex) {
            0 -> R.string.add_station
            3 -> R.string.fuel_prices
            4 -> R.string.opening_hours
            5 -> R.string.payments
            6 -> R.string.services
            else -> R.string.information
        })
        // Only the views of this page are shown.
        val pageViews = mapOf(
            R.id.new_station_layout to setOf(0), R.id.information_layout to setOf(0, 2), R.id.fuel_prices_layout to setOf(0, 3),
            R.id.opening_hours_layout to setOf(4), R.id.payment_recycler_view to setOf(5), R.id.service_recycler_view to setOf(6))
        pageViews.forEach { (viewId, pages) ->
            findViewById<View>(viewId).visibility = if (menuIndex in pages) View.VISIBLE else View.GONE
        }

        // The snapshot is taken only after load and the adapters are set, so the baseline matches
        // the loaded state.
        load()
        setupAdapters()
        savedSnapshot = snapshot()

        // Text and country changes compare the state with the snapshot again.
        for (edit in listOf(addressEdit, postcodeEdit, cityEdit, phoneEdit)) {
            edit.doAfterTextChanged { updateButtonStates() }
        }
        countrySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = updateButtonStates()
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<View>(R.id.back_button).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.close_button).setOnClickListener { onCloseClicked() }
        (undoButton.parent as ViewGroup).setOnClickListener { if (undoButton.visibility == View.VISIBLE) undo() }
        (saveButton.parent as ViewGroup).setOnClickListener {
            // The parent takes the tap, so the whole area around the icon responds. The visibility
            // check ignores taps while the button is hidden.
            if (saveButton.visibility == View.VISIBLE) {
                if (menuIndex == 0) addStation() else save()
            }
        }
        findViewById<View>(R.id.add_fuel_type_button).setOnClickListener { onAddFuelTypeClicked() }
        findViewById<View>(R.id.add_opening_hours_button).setOnClickListener { onAddOpeningHoursClicked() }
        findViewById<View>(R.id.photo_layout).setOnClickListener { onPhotoClicked() }
    }

    /**
     * Fills the editing state from the extras (or, for a new station, from the vehicle's fuels and
     * the current country). The lists are refilled in place because the adapters hold them.
     */
    private fun load() {
        // A missing extra gives setText(null), which shows an empty field.
        addressEdit.setText(intent.getStringExtra("address"))
        postcodeEdit.setText(intent.getStringExtra("postcode"))
        cityEdit.setText(intent.getStringExtra("city"))
        phoneEdit.setText(intent.getStringExtra("phone"))
        val countryCode = intent.getStringExtra("country_code") ?: ApplicationSettings.isoCountryCode
        // A code with no match gives -1, which coerceAtLeast turns into the first country.
        countrySpinner.setSelection(countries.indexOfFirst { it.code.equals(countryCode, ignoreCase = true) }.coerceAtLeast(0))

        fuelPrices.clear()
        // A new station starts with one price for each fuel of the configured vehicle. An edit
        // reads the JSON list, or none when Helper.getList yields null.
        fuelPrices.addAll(if (menuIndex == 0) ApplicationSettings.vehicle.fuelTypes.map { FuelPrice(it) }
            else Helper.getList(intent.getStringExtra("fuel_prices"), FuelPrice::class.java) ?: emptyList())
        openingHours.clear()
        openingHours.putAll(Utilities.fromJsonString(intent.getStringExtra("opening_hours")) ?: emptyMap())
        openingHoursTypes.clear()
        // Only types that have hours are listed, in the order of Utilities.openingHoursTypes.
        openingHoursTypes.addAll(Utilities.openingHoursTypes.filter { openingHours.containsKey(it.key) })
        openingHoursLogs.clear()
        openingHoursLogs.putAll(Helper.getHashMap(intent.getStringExtra("opening_hours_logs"), ValueLog::class.java) ?: emptyMap())
        payments.clear()
        // payment and service are bit flags carried as a Long; toUInt keeps the low 32 bits.
        payments.addAll(Utilities.getPayments(intent.getLongExtra("payment", 0).toUInt()))
        services.clear()
        services.addAll(Utilities.getServices(intent.getLongExtra("service", 0).toUInt()))
        valueLogs = Helper.getHashMap(intent.getStringExtra("value_logs"), ValueLog::class.java) ?: HashMap()
    }

    private fun setupAdapters() {
        // The brand grid starts with nothing selected, and clearing the selection falls back to
        // Brand._DEFAULT.
        val brandAdapter = BrandRecyclerAdapter(this, BrandAdapterMode.SINGLE_SELECTION,
            ApplicationSettings.settingsItems.sortedWith(SettingsItem.NameComparator()), HashSet()) { selected ->
            brand = selected ?: Brand._DEFAULT
        }
        val paymentAdapter = PaymentRecyclerAdapter(this, PaymentAdapterMode.EDIT_SELECTION, Utilities.payments, payments) { updateButtonStates() }
        val serviceAdapter = ServiceRecyclerAdapter(this, ServiceAdapterMode.EDIT_SELECTION, Utilities.services, services) { updateButtonStates() }
        val fuelPriceAdapter = FuelPriceEditRecyclerAdapter(this, fuelPrices, object : FuelPriceEditRecyclerAdapter.Listener {
            override fun onChange() = updateButtonStates()
        })
        val openingHoursAdapter = OpeningHoursEditRecyclerAdapter(this, openingHoursTypes, openingHours, openingHoursLogs,
            object : OpeningHoursEditRecyclerAdapter.Listener {
                override fun onBeginEdit() = updateButtonStates()
                override fun onEndEdit() = updateButtonStates()
                override fun onDelete() = updateButtonStates()
                override fun onConfirm() = updateButtonStates()
            })

        // Grid adapters give their own column count, and the price and hours lists use a single
        // column.
        for ((viewId, adapter, layoutManager) in listOf(
            Triple(R.id.brand_recycler_view, brandAdapter, GridLayoutManager(this, brandAdapter.columnCount)),
            Triple(R.id.payment_recycler_view, paymentAdapter, GridLayoutManager(this, paymentAdapter.columnCount)),
            Triple(R.id.service_recycler_view, serviceAdapter, GridLayoutManager(this, serviceAdapter.columnCount)),
            Triple(R.id.fuel_price_recycler_view, fuelPriceAdapter, LinearLayoutManager(this)),
            Triple(R.id.opening_hours_recycler_view, openingHoursAdapter, LinearLayoutManager(this)))) {
            val recyclerView = findViewById<RecyclerView>(viewId)
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = adapter
            recyclerViews.add(recyclerView)
        }
    }

    /**
     * Text is trimmed, and the list and maps are copied, so later edits to the screen's
     * collections do not change the pin's.
     */
    private fun toPushPin() = StationPushPin().also {
        it.id = id
        it.name = nameEdit.text.toString().trim()
        it.brand = brand
        it.address = addressEdit.text.toString().trim()
        it.postcode = postcodeEdit.text.toString().trim()
        it.city = cityEdit.text.toString().trim()
        // Null when the spinner has no selection, at position -1.
        it.countryCode = countries.getOrNull(countrySpinner.selectedItemPosition)?.code
        it.phone = phoneEdit.text.toString().trim()
        it.fuelPrices = fuelPrices.toList()
        it.openingHours = HashMap(openingHours)
        it.openingHoursLogs = HashMap(openingHoursLogs)
        it.payment = Utilities.getPaymentFlags(payments).toUInt()
        it.service = Utilities.getServiceFlags(services).toUInt()
        it.valueLogs = HashMap(valueLogs)
    }

    /**
     * Because toPushPin trims, comparing JSON ignores spaces added around text.
     */
    private fun snapshot(): String? = Helper.getJsonString(toPushPin())

    private fun hasChanges() = savedSnapshot != null && snapshot() != savedSnapshot

    /**
     * On the add page the buttons keep the state onCreate gave them.
     */
    private fun updateButtonStates() {
        // The adapters call back while they are built, before the first snapshot.
        if (savedSnapshot == null || menuIndex == 0) return
        val visibility = if (hasChanges()) View.VISIBLE else View.GONE
        undoButton.visibility = visibility
        saveButton.visibility = visibility
    }

    private fun undo() {
        // Clearing focus first ends any edit in progress before the state is reloaded.
        currentFocus?.clearFocus()
        load()
        // The adapters hold the refilled collections, so a full notify redraws them.
        recyclerViews.forEach { it.adapter?.notifyDataSetChanged() }
        updateButtonStates()
    }

    /**
     * Saves this page's property; on success the station extras go back to the caller as 301.
     */
    private fun save() {
        currentFocus?.clearFocus()
        // Page 2, and any other value, saves INFORMATION.
        val propertyType = when (menuIndex) {
            3 -> PropertyType.FUEL_PRICES
            4 -> PropertyType.OPENING_HOURS
            5 -> PropertyType.PAYMENT
            6 -> PropertyType.SERVICE
            else -> PropertyType.INFORMATION
        }
        val pushPin = toPushPin()
        // Fuel prices and opening hours get no value-log entry here. For the other pages,
        // Utilities.set gets the ValueType and the pin's copy of the logs, which toPushPin always
        // sets.
        when (propertyType) {
            PropertyType.INFORMATION -> ValueType.INFORMATION
            PropertyType.PAYMENT -> ValueType.PAYMENT
            PropertyType.SERVICE -> ValueType.SERVICE
            else -> null
        }?.let { Utilities.set(it, pushPin.valueLogs!!) }

        val waitView = WaitView(findViewById(R.id.view_layout), false)
        waitView.loading = true
        // Launched in lifecycleScope, so leaving the screen cancels the request.
        lifecycleScope.launch {
            runCatching {
                // Returns whether the server reported a conflict, and sends the location as it is
                // at that moment.
                StationSaveRequest.save(pushPin, ItemType.PROPERTY, propertyType, locationManager.location)
            }.onSuccess { conflict ->
                waitView.loading = false
                if (conflict) {
                    MessageView(this@StationActivity).show(MessageInfo(IconType.ERROR, R.string.conflict_title, R.string.conflict_description))
                } else {
                    finishWithResult(pushPin)
                }
            }.onFailure { exception ->
                if (exception is CancellationException) throw exception
                // Cancellation is rethrown above, so leaving the screen shows no error. Any other
                // failure hides the wait view and shows the exception.
                waitView.loading = false
                MessageView(this@StationActivity).show(MessageInfo(exception as Exception))
            }
        }
    }

    private fun finishWithResult(pushPin: StationPushPin) {
        // Uses the same keys that load reads, so the caller can pass them straight back; name and
        // brand are not among them.
        val data = Intent()
        data.putExtra("address", pushPin.address)
        data.putExtra("postcode", pushPin.postcode)
        data.putExtra("city", pushPin.city)
        data.putExtra("country_code", pushPin.countryCode)
        data.putExtra("phone", pushPin.phone)
        data.putExtra("fuel_prices", Helper.getJsonString(pushPin.fuelPrices))
        // The flags go back as Long, to match getLongExtra in load.
        data.putExtra("payment", pushPin.payment.toLong())
        data.putExtra("service", pushPin.service.toLong())
        data.putExtra("value_logs", Helper.getJsonString(pushPin.valueLogs))
        // Opening hours use Utilities' JSON, matching fromJsonString in load, not Helper.
        data.putExtra("opening_hours", Utilities.toJsonString(pushPin.openingHours))
        data.putExtra("opening_hours_logs", Helper.getJsonString(pushPin.openingHoursLogs))
        setResult(Consts.STATION_EDIT_RESULT_CODE, data)
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    /**
     * The new station goes to the map at the current location, with the prices entered; the map
     * shows StationFragment to submit it.
     */
    private fun addStation() {
        currentFocus?.clearFocus()
        // isBlank also rejects a name made only of spaces.
        if (nameEdit.text.isBlank()) {
            MessageView(this).show(MessageInfo(R.string.information, R.string.name_required))
            return
        }
        // Without a current location, nothing leaves this screen.
        val location = locationManager.location ?: run {
            MessageView(this).show(MessageInfo(IconType.ERROR, R.string.error, R.string.add_station_location_required))
            return
        }
        val pushPin = toPushPin()
        pushPin.location = location
        // Prices at or below 0.0001 are dropped, so untouched fuels are not sent.
        pushPin.fuelPrices = fuelPrices.filter { it.accountPrice > 0.0001 }

        val mapIntent = Intent(this, MapActivity::class.java)
        // REORDER_TO_FRONT brings an existing map activity forward instead of starting another
        // one.
        mapIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        mapIntent.putExtra("push_pin", Helper.getJsonString(pushPin))
        // File.length is 0 for both a missing and an empty file, and either means no photo was
        // taken.
        if (photoFile.length() > 0) {
            mapIntent.putExtra("photo_file_path", photoFile.absolutePath)
        }
        startActivity(mapIntent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }

    private fun onPhotoClicked() {
        // The camera writes straight into photoFile through a FileProvider URI, with write
        // permission granted for that URI only.
        val uri = FileProvider.getUriForFile(this, Consts.AUTHORITY, photoFile)
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            startActivityForResult(captureIntent, Consts.PHOTO_REQUEST_CODE)
        } catch (exception: ActivityNotFoundException) {
            // With no camera app, a message is shown instead.
            MessageView(this).show(MessageInfo(exception))
        }
    }

    private fun showPhoto() {
        val photoImage = findViewById<ImageView>(R.id.photo_image)
        // A missing, empty or undecodable file shows the camera icon.
        val bitmap = if (photoFile.length() > 0) BitmapFactory.decodeFile(photoFile.absolutePath) else null
        if (bitmap != null) photoImage.setImageBitmap(bitmap) else photoImage.setImageResource(android.R.drawable.ic_menu_camera)
    }

    private fun onAddFuelTypeClicked() {
        currentFocus?.clearFocus()
        // Only fuels that have no price yet are offered.
        val fuelTypes = Utilities.fuelTypes.filter { fuelType -> fuelPrices.none { it.fuelType == fuelType } }
        showPicker(fuelTypes.map { PickerItem(it.toResourceId(), it.toStringId()) }) { index ->
            fuelPrices.add(FuelPrice(fuelTypes[index]))
            // Re-sorted into Utilities.fuelTypes order, so a new fuel does not just go to the end.
            fuelPrices.sortBy { Utilities.fuelTypes.indexOf(it.fuelType) }
        }
    }

    private fun onAddOpeningHoursClicked() {
        // Only types with no hours are offered, and the new entry starts with empty hours text.
        val types = Utilities.openingHoursTypes.filter { !openingHours.containsKey(it.key) }
        showPicker(types.map { PickerItem(it.toResourceId(false), it.toStringId()) }) { index ->
            val type = types[index]
            openingHours[type.key] = OpeningHours("")
            openingHoursTypes.add(type)
            openingHoursTypes.sortBy { Utilities.openingHoursTypes.indexOf(it) }
        }
    }

    private fun showPicker(items: List<PickerItem>, onPick: (Int) -> Unit) {
        // When nothing is left to add, no picker is shown.
        if (items.isEmpty()) return
        val fragment = PickerFragment(items) { index ->
            if (index >= 0) {
                // A negative index changes nothing. After a pick, every adapter is refreshed
                // because the list may have been re-sorted.
                onPick(index)
                recyclerViews.forEach { it.adapter?.notifyDataSetChanged() }
                updateButtonStates()
            }
        }
        // Added over picker_layout, so the picker overlays the screen.
        supportFragmentManager.beginTransaction().add(R.id.picker_layout, fragment).commit()
    }

    private fun onCloseClicked() {
        currentFocus?.clearFocus()
        // The add page, and an edit page with no changes, close without asking.
        if (menuIndex != 0 && hasChanges()) {
            MessageView(this).show(MessageInfo(IconType.INFORMATION, R.string.information, R.string.unsaved_changes,
                arrayOf(R.string.save, R.string.discard), true)) { result ->
                when (result) {
                    // Save keeps the screen until the request ends, discard closes without saving,
                    // and any other result leaves the screen as it is.
                    0 -> save()
                    1 -> onBackPressed()
                }
            }
        } else {
            onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        locationManager.onActivityResult(requestCode, resultCode, data)
        // Only a finished capture refreshes the preview; a cancelled one keeps the old image.
        if (requestCode == Consts.PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
            showPhoto()
        }
    }

    /**
     * StationFragment brings this screen back: with "close" once the new station is submitted or
     * abandoned, without it when the user goes back to change the station (the photo is gone).
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.getBooleanExtra("close", false) == true) {
            finish()
        } else {
            // The preview is read from the file again and shows the camera icon when the file is
            // empty or gone.
            showPhoto()
        }
    }

    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        CoreHelper.setFullScreen(getActivity(), newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    override fun onStart() {
        super.onStart()
        // Updates run only while the screen is visible, and save and addStation read the latest
        // location.
        locationManager.startLocationUpdates()
    }

    override fun onStop() {
        super.onStop()
        locationManager.stopLocationUpdates()
    }

    override fun onResume() {
        super.onResume()
        analytics.setScreen(Analytics.Screen.STATION)
    }
}
