/*
 * Shows a form for reporting one note of a given type about a gas station, fills a GasStationNote
 * from it and submits it. onCreate reads the station id, the display fields and the note type from
 * the launching intent. It then shows or hides the closure, duration and fuel-selection sections
 * for that type, and wires the buttons to companion functions that receive the activity and the
 * views they need. Saving validates the fields, fills the note and sends it through
 * StationNoteRequest inside lifecycleScope, then hands the note back as JSON with
 * REPORT_RESULT_CODE. A free-text note that looks like a price can instead open StationActivity,
 * whose non-zero result is passed straight back through onActivityResult.
 */
package com.veltania.gasnow.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltania.adnow.utilities.Helper
import com.veltania.adnow.utilities.LocationManagerEx
import com.veltania.core.entities.DurationType
import com.veltania.core.entities.Item
import com.veltania.core.entities.MessageInfo
import com.veltania.core.utilities.CoreHelper
import com.veltania.core.utilities.MinMaxInputFilter
import com.veltania.core.validation.Email
import com.veltania.core.validation.Required
import com.veltania.core.validation.Validator
import com.veltania.core.widgets.EditWidget
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.FuelPrice
import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.entities.GasStationNote
import com.veltania.gasnow.entities.NoteType
import com.veltania.gasnow.requests.StationNoteRequest
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.Utilities
import com.veltania.gasnow.utilities.getActivity
import com.veltania.gasnow.views.FuelTypeAdapterMode
import com.veltania.gasnow.views.FuelTypeRecyclerAdapter
import com.veltania.gasnow.views.MessageView
import com.veltania.gasnow.views.SpinnerAdapter
import com.veltania.gasnow.views.SpinnerAdapterMode
import com.veltania.gasnow.views.WaitView
import com.veltania.gasnow.widgets.SwitchWidget

import java.util.Date
import java.util.UUID

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class ReportEditActivity : AppCompatActivity() {

    private lateinit var analytics: Analytics
    /**
     * Updates run only between onStart and onStop; the save request reads its last location, so a
     * report sent while stopped carries whatever value it kept.
     */
    private lateinit var locationManager: LocationManagerEx
    /**
     * Assigned only for UNAVAILABILITY_OF_FUELS, so every other use must first check
     * isInitialized, as onConfigurationChanged does.
     */
    private lateinit var unavailabilityRecyclerView: RecyclerView

    /**
     * The Required rule only takes effect for TEXT notes and for types that reach the empty else
     * branch, because every other handled type adds this field to the validator's excluded views.
     */
    @Required(messageResourceId = R.string.error, order = 1)
    private lateinit var commentEdit: EditWidget

    /**
     * No branch excludes this field, so the Email rule is checked for every note type.
     */
    @Email(messageResourceId = R.string.error, order = 1)
    private lateinit var emailEdit: EditWidget

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.report_edit_activity)
        analytics = Analytics(this, Analytics.Screen.REPORT_DETAILS)
        locationManager = LocationManagerEx(this)

        val brandImage = findViewById<ImageView>(R.id.brand_image)
        val nameText = findViewById<TextView>(R.id.name_text)
        val addressText = findViewById<TextView>(R.id.address_text)
        val typeImage = findViewById<ImageView>(R.id.type_image)
        val typeText = findViewById<TextView>(R.id.type_text)

        // A missing id, or an extra that is not a UUID, restarts MapActivity in a cleared task;
        // the return skips the rest of the setup, so no listeners are ever attached.
        val id = intent.getSerializableExtra("id") as? UUID ?: run {
            val mainIntent = Intent(this, MapActivity::class.java)
            mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(mainIntent)
            return
        }

        // With no brand extra, 0 is passed to setImageResource.
        val brandResourceId = intent.getIntExtra("brand_resource_id", 0)
        val name = intent.getStringExtra("name")
        val address = intent.getStringExtra("address")
        brandImage.setImageResource(brandResourceId)
        nameText.text = name
        addressText.text = address

        val type = NoteType.valueOf(intent.getIntExtra("type", 0))
        // This single note instance is captured by the switch and save listeners, so their changes
        // build up on it until it is sent.
        val note = GasStationNote()
        note.type = type

        typeImage.setImageResource(type.toResourceId())

        // The four types that report a problem are drawn in the alert color; BACK_TO_NORMAL, TEXT
        // and any other type use the secondary color.
        when (type) {
            NoteType.CLOSED_STATION,
            NoteType.REQUISITIONED_STATION,
            NoteType.UNAVAILABILITY_OF_FUELS,
            NoteType.UNDER_CONSTRUCTION -> typeText.setTextColor(CoreHelper.getColor(R.color.alert_text_color))
            else -> typeText.setTextColor(CoreHelper.getColor(R.color.secondary_text_color))
        }

        typeText.text = CoreHelper.getString(type.toStringId())

        commentEdit = findViewById(R.id.comment_edit)
        emailEdit = findViewById(R.id.email_edit)

        val validator = Validator(this)
        val closureLayout = findViewById<LinearLayout>(R.id.closure_layout)
        val durationLayout = findViewById<LinearLayout>(R.id.duration_layout)
        val durationEdit = findViewById<EditText>(R.id.duration_edit)
        val durationSpinner = findViewById<Spinner>(R.id.duration_spinner)
        val unavailabilityLayout = findViewById<LinearLayout>(R.id.unavailability_layout)

        when (type) {
            NoteType.CLOSED_STATION -> {
                closureLayout.visibility = View.VISIBLE
                unavailabilityLayout.visibility = View.GONE

                val closureSwitch = findViewById<SwitchWidget>(R.id.closure_switch)
                closureSwitch.setSwitchTypeface(ResourcesCompat.getFont(this, R.font.sf_pro_display_medium))

                closureSwitch.setOnCheckedChangeListener { button: CompoundButton, checked: Boolean ->
                    onPermanentlyClosedChanged(
                        note,
                        durationLayout,
                        this,
                        button,
                        checked
                    )
                }

                // Exclusions must be registered before validator.initialize() below, which runs
                // once after this when block.
                validator.addExcludedView(commentEdit)
                commentEdit.setHint(R.string.hint_report_temporarily_closed)
            }
            NoteType.REQUISITIONED_STATION,
            NoteType.UNDER_CONSTRUCTION,
            NoteType.BACK_TO_NORMAL -> {
                closureLayout.visibility = View.GONE
                unavailabilityLayout.visibility = View.GONE

                validator.addExcludedView(commentEdit)
                commentEdit.setHint(R.string.hint_report_optional)
            }
            NoteType.UNAVAILABILITY_OF_FUELS -> {
                closureLayout.visibility = View.GONE
                unavailabilityLayout.visibility = View.VISIBLE

                // NOT_DEFINED and ELECTRIC are removed from the choices, so they can never appear
                // in unavailableFuelTypes.
                val fuelTypes = Utilities.fuelTypes.filter { it != FuelType.NOT_DEFINED && it != FuelType.ELECTRIC } as ArrayList<FuelType>
                val selectedFuelTypes = ArrayList<FuelType>()
                unavailabilityRecyclerView = findViewById(R.id.unavailability_recycler_view)
                val adapter = FuelTypeRecyclerAdapter(this, FuelTypeAdapterMode.SELECTION, fuelTypes, selectedFuelTypes)
                unavailabilityRecyclerView.layoutManager = GridLayoutManager(this, adapter.getColumnCount())
                unavailabilityRecyclerView.adapter = adapter
                // The note holds the same list object that the adapter was given, so it is the
                // selections held in that list at save time that onSaveClicked checks for
                // emptiness.
                note.unavailableFuelTypes = selectedFuelTypes

                validator.addExcludedView(commentEdit)
                commentEdit.setHint(R.string.hint_report_optional)
            }
            NoteType.TEXT -> {
                closureLayout.visibility = View.GONE
                unavailabilityLayout.visibility = View.GONE
                // TEXT is the only handled type that keeps the comment field validated, so its
                // comment cannot be left empty.
                commentEdit.setHint(R.string.hint_report)
            }
            else -> {}
        }

        validator.initialize()

        when (type) {
            NoteType.CLOSED_STATION,
            NoteType.REQUISITIONED_STATION,
            NoteType.UNAVAILABILITY_OF_FUELS,
            NoteType.UNDER_CONSTRUCTION -> {
                // The duration section is shown for the same four problem types that onSaveClicked
                // later reads a duration for.
                durationLayout.visibility = View.VISIBLE

                // The order HOURS, DAYS, MONTHS matters: onSaveClicked turns the selected position
                // back into a DurationType by adding one.
                val items = arrayListOf(
                    Item(DurationType.HOURS.value, CoreHelper.getString(R.string.duration_hours)),
                    Item(DurationType.DAYS.value, CoreHelper.getString(R.string.duration_days)),
                    Item(DurationType.MONTHS.value, CoreHelper.getString(R.string.duration_months))
                )

                val spinnerAdapter =
                    SpinnerAdapter(this, SpinnerAdapterMode.TEXT, items, R.layout.spinner_item)

                // Limits what can be typed to the range 1 to 100; an empty field is still possible
                // and becomes 0 on save.
                durationEdit.filters = arrayOf<InputFilter>(MinMaxInputFilter(1, 100))
                durationSpinner.adapter = spinnerAdapter
            }
            else -> durationLayout.visibility = View.GONE
        }

        val backButton = findViewById<ImageButton>(R.id.back_button)

        backButton.setOnClickListener { view ->
            onBackClicked(this, view)
        }

        val closeButton = findViewById<ImageButton>(R.id.close_button)

        closeButton.setOnClickListener { view ->
            onCloseClicked(this, view)
        }

        val saveButton = findViewById<ImageButton>(R.id.save_button)

        // The listener sits on the save button's parent, so the whole container reacts to taps;
        // onSaveClicked checks that container's first child before doing anything.
        saveButton.parent.let { it as ViewGroup }.setOnClickListener { view ->
            onSaveClicked(
                validator,
                type,
                note,
                durationEdit,
                durationSpinner,
                durationLayout,
                this,
                id,
                address,
                view
            )
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape turns full screen on, any other orientation turns it off.
        CoreHelper.setFullScreen(getActivity(), newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)

        if (::unavailabilityRecyclerView.isInitialized) {
            // The grid's span count is recomputed from the adapter after each configuration
            // change, so the number of columns can follow the new screen shape.
            val fuelTypeRecyclerAdapter = unavailabilityRecyclerView.adapter as FuelTypeRecyclerAdapter
            (unavailabilityRecyclerView.layoutManager as GridLayoutManager).spanCount = fuelTypeRecyclerAdapter.getColumnCount()
        }
    }

    override fun onResume() {
        super.onResume()
        analytics.setScreen(Analytics.Screen.REPORT_DETAILS)
    }

    override fun onStart() {
        super.onStart()
        locationManager.startLocationUpdates()
    }

    override fun onStop() {
        super.onStop()
        locationManager.stopLocationUpdates()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only results from the price editor opened by onSaveClicked are handled; a non-zero code,
        // meaning anything but RESULT_CANCELED, is forwarded and this screen closes too, while a
        // cancelled editor leaves the form open.
        if (requestCode == Consts.STATION_EDIT_REQUEST_CODE && resultCode != 0) {
            setResult(resultCode, data)
            finish()
        }
    }

    companion object {
        private fun onPermanentlyClosedChanged(
            note: GasStationNote,
            durationLayout: LinearLayout,
            activity: ReportEditActivity,
            button: CompoundButton,
            checked: Boolean
        ) {
            // Permanent closure hides the duration section and switches the comment hint;
            // unchecking restores both.
            note.isPermanentlyClosed = checked
            durationLayout.visibility = if (checked) View.GONE else View.VISIBLE
            activity.commentEdit.setHint(
                if (checked) R.string.hint_report_permanently_closed else R.string.hint_report_temporarily_closed
            )
        }

        private fun onBackClicked(activity: ReportEditActivity, view: View) {
            // Back finishes without calling setResult, so the caller gets RESULT_CANCELED unless a
            // result was set earlier.
            activity.finish()
            activity.overridePendingTransition(
                R.anim.slide_in_right,
                R.anim.slide_out_right
            )
        }

        private fun onCloseClicked(activity: ReportEditActivity, view: View) {
            // Unlike back, closing reports REPORT_RESULT_CODE, though with no note data attached.
            activity.setResult(Consts.REPORT_RESULT_CODE)
            activity.finish()
            activity.overridePendingTransition(
                R.anim.slide_in_right,
                R.anim.slide_out_right
            )
        }

        private fun onSaveClicked(
            validator: Validator,
            noteType: NoteType,
            note: GasStationNote,
            durationEdit: EditText,
            durationSpinner: Spinner,
            durationLayout: LinearLayout,
            activity: ReportEditActivity,
            id: UUID,
            address: String?,
            view: View
        ) {
            // The first child of the tapped container acts as the real save control; a disabled or
            // hidden child makes the tap do nothing.
            val child = (view as ViewGroup).getChildAt(0)

            if (!child.isEnabled || child.visibility != View.VISIBLE)
                return

            // Any validation error stops the save and focuses the first failing view, which is
            // cast to TextView and so must be a TextView subclass.
            val errorViews = validator.errorViews

            if (!errorViews.isNullOrEmpty())
                (errorViews.first() as TextView).requestFocus()
            else {
                when (noteType) {
                    NoteType.CLOSED_STATION,
                    NoteType.REQUISITIONED_STATION,
                    NoteType.UNAVAILABILITY_OF_FUELS,
                    NoteType.UNDER_CONSTRUCTION -> {
                        // An empty or non-numeric duration is stored as 0 rather than rejected.
                        note.estimatedDuration =
                            durationEdit.text.toString().toIntOrNull() ?: 0
                        // Spinner positions start at 0, so the first item (hours) becomes
                        // DurationType.valueOf(1), the second valueOf(2) and the third valueOf(3).
                        note.durationType = DurationType.valueOf(durationSpinner.selectedItemPosition + 1)
                        durationLayout.visibility = View.VISIBLE

                        if (noteType == NoteType.UNAVAILABILITY_OF_FUELS) {
                            // A fuel-unavailability report needs at least one selected fuel;
                            // otherwise an error is shown and nothing is sent.
                            if (note.unavailableFuelTypes.isNullOrEmpty()) {
                                MessageView(
                                    activity
                                ).show(
                                    MessageInfo(
                                        R.string.error,
                                        R.string.unavailable_fuels_not_selected
                                    )
                                )
                                return
                            }
                        }
                    }
                    NoteType.TEXT -> {
                        // Matches the words prix or tarif in any case, or text such as 1,859 or
                        // 0.99: a digit from 0 to 2, then a dot, comma or euro sign, then two or
                        // three digits.
                        val regex = Regex("(?i)\\bprix\\b|\\btarif\\b|[012][.,€]\\d{2,3}")

                        if (regex.containsMatchIn(activity.commentEdit.textString)) {
                            // Without a distance extra the default Int.MAX_VALUE fails this test,
                            // so the caller must pass a distance of at most 5_000 to get the offer
                            // to edit prices; larger or missing distances only get a warning.
                            if (activity.intent.getIntExtra("distance", Int.MAX_VALUE) <= 5_000) {
                                MessageView(activity).show(
                                    MessageInfo(
                                        R.string.information,
                                        R.string.use_price_edit_information
                                    )
                                ) {
                                    // This block runs when the information message's callback is
                                    // invoked; it copies the station data from this screen's
                                    // intent into an intent for StationActivity, parsing the
                                    // prices and writing them back as JSON.
                                    val fuelPriceList = Helper.getList(activity.intent.getStringExtra("fuel_prices"), FuelPrice::class.java) ?: emptyList()
                                    val openingHours = activity.intent.getStringExtra("opening_hours")
                                    val openingHoursLogs = activity.intent.getStringExtra("opening_hours_logs")
                                    val payment = activity.intent.getLongExtra("payment", 0)
                                    val service = activity.intent.getLongExtra("service", 0)
                                    val valueLogs = activity.intent.getStringExtra("value_logs")
                                    val postcode = activity.intent.getStringExtra("postcode")
                                    val city = activity.intent.getStringExtra("city")
                                    val countryCode = activity.intent.getStringExtra("country_code")
                                    val phone = activity.intent.getStringExtra("phone")

                                    val intent = Intent(activity, StationActivity::class.java)
                                    intent.putExtra("menu_index", 3)
                                    intent.putExtra("id", id)
                                    intent.putExtra("address", address)
                                    intent.putExtra("postcode", postcode)
                                    intent.putExtra("city", city)
                                    intent.putExtra("country_code", countryCode)
                                    intent.putExtra("phone", phone)
                                    intent.putExtra("fuel_prices", Helper.getJsonString(fuelPriceList))
                                    intent.putExtra("opening_hours", openingHours)
                                    intent.putExtra("opening_hours_logs", openingHoursLogs)
                                    intent.putExtra("payment", payment)
                                    intent.putExtra("service", service)
                                    intent.putExtra("value_logs", valueLogs)
                                    // The request code lets onActivityResult recognise this
                                    // editor's result and pass it on to this screen's caller.
                                    activity.startActivityForResult(
                                        intent,
                                        Consts.STATION_EDIT_REQUEST_CODE
                                    )
                                    activity.overridePendingTransition(
                                        R.anim.slide_in_left,
                                        R.anim.slide_out_left
                                    )
                                }
                            }
                            else {
                                MessageView(activity).show(MessageInfo(R.string.warning, R.string.use_price_edit_warning))
                            }

                            // A comment that looks like a price is never sent as a note, whichever
                            // message was shown.
                            return
                        }
                    }
                    else -> {}
                }

                // The note is only completed after all type checks have passed, so no rejected
                // path leaves partial fields on it.
                note.remark = activity.commentEdit.textString
                note.accountCode = "°"
                note.date = Date()

                val email = activity.emailEdit.textString
                val viewLayout = activity.findViewById<ViewGroup>(R.id.view_layout)
                // The wait view covers the form while the request runs and is cleared on both
                // success and failure.
                val waitView = WaitView(viewLayout, false)
                waitView.loading = true

                activity.lifecycleScope.launch {
                    // runCatching would also catch coroutine cancellation, so the failure branch
                    // rethrows CancellationException; only other errors turn into a message, and
                    // the form stays open for another try.
                    runCatching {
                        StationNoteRequest.query(note, id, email, activity.locationManager.location)
                    }.onSuccess {
                        waitView.loading = false
                        val resultIntent = Intent()
                        // The caller receives the note exactly as sent, serialised to JSON under
                        // the note key, together with REPORT_RESULT_CODE.
                        resultIntent.putExtra("note", Helper.getJsonString(note))
                        activity.setResult(Consts.REPORT_RESULT_CODE, resultIntent)
                        activity.finish()
                        activity.overridePendingTransition(
                            R.anim.slide_in_right,
                            R.anim.slide_out_right
                        )
                    }.onFailure { exception ->
                        if (exception is CancellationException) throw exception
                        waitView.loading = false
                        MessageView(activity).show(MessageInfo(exception as Exception))
                    }
                }
            }
        }
    }
}
