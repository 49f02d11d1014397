/*
 * Lets the user edit one stored vehicle (name, type icon, tank size, consumption and fuel types)
 * on a working copy and write it back into the vehicle list in ApplicationSettings. The tank,
 * consumption and distance fields are linked by distance = tank / consumption * 100, so a change
 * to one field recomputes another through text watchers. The suppressTextEvents flag keeps those
 * programmatic rewrites from firing the other watchers in turn. A horizontal slider of tank sizes
 * in 5-liter steps mirrors the tank field, and the undo and save buttons appear only while the
 * working copy differs from the stored vehicle. Field edits reach the working copy when a field
 * loses focus, and saving clears focus first so pending text is committed.
 */
package com.veltania.gasnow.activities

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltania.core.entities.MessageInfo
import com.veltania.core.utilities.CoreHelper
import com.veltania.core.utilities.DecimalDigitsInputFilter
import com.veltania.core.utilities.MinMaxInputFilter
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.entities.PickerItem
import com.veltania.gasnow.entities.Vehicle
import com.veltania.gasnow.fragments.PickerFragment
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.SoftKeyboardManager
import com.veltania.gasnow.utilities.Utilities
import com.veltania.gasnow.utilities.endEditing
import com.veltania.gasnow.utilities.getActivity
import com.veltania.gasnow.views.FuelTypeAdapterMode
import com.veltania.gasnow.views.FuelTypeRecyclerAdapter
import com.veltania.gasnow.views.MessageView
import com.veltania.gasnow.views.SliderLayoutManager
import com.veltania.gasnow.views.SliderRecyclerAdapter

class VehicleActivity : AppCompatActivity() {
    private lateinit var analytics: Analytics
    private lateinit var titleText: TextView
    private lateinit var iconImage: ImageView
    private lateinit var nameEdit: EditText
    private lateinit var tankEdit: EditText
    private lateinit var consumptionEdit: EditText
    private lateinit var distanceEdit: EditText
    private lateinit var tankIndicator: View
    private lateinit var tankRecyclerView: RecyclerView
    private lateinit var undoButton: ImageButton
    private lateinit var saveButton: ImageButton
    private lateinit var fuelTypeAdapter: FuelTypeRecyclerAdapter

    /**
     * vehicle is the stored entry read from ApplicationSettings. editingVehicle is the copy that
     * all edits go to, and comparing the two with != decides whether undo and save are shown.
     */
    private lateinit var vehicle: Vehicle
    private lateinit var editingVehicle: Vehicle
    /**
     * The fuel-type adapter mutates this list directly. Because editingVehicle.fuelTypes is
     * pointed at this same list, selections land in the working copy. Undo refills this instance
     * rather than replacing it, so the adapter keeps seeing the live list.
     */
    private val editableFuelTypes = arrayListOf<FuelType>()
    private var vehicleIndex = 0
    /**
     * Set while code writes to the numeric fields, so each TextWatcher returns early instead of
     * recomputing the field that is being written.
     */
    private var suppressTextEvents = false

    /**
     * There are 199 entries, "5", "10" … "995". A tank size that is not a multiple of 5 (for
     * example 52) has no entry, and the slider is hidden for it.
     */
    private val tankLiterOptions = (1..199).map { (it * 5).toString() }
    private val keyboardManager = SoftKeyboardManager(this)

    /**
     * Rewrites every field from editingVehicle. Distance is derived rather than stored: tank 50
     * with consumption 6.5 gives 50 / 6.5 * 100 = 769.2, shown as "769". The name field has no
     * watcher, so it is set before the flag is raised.
     */
    private fun refreshFields() {
        val v = editingVehicle
        titleText.text = v.name
        iconImage.setImageResource(v.type.toResourceId())
        nameEdit.setText(v.name, TextView.BufferType.EDITABLE)
        suppressTextEvents = true
        tankEdit.setText("${v.tankLiters}", TextView.BufferType.EDITABLE)
        // String.format uses the default locale, so the decimal separator may be a comma; the
        // parsers below replace ',' with '.' for that reason.
        consumptionEdit.setText("%.2f".format(v.consumption), TextView.BufferType.EDITABLE)
        val distance = "%.0f".format(v.tankLiters.toDouble() / v.consumption * 100)
        distanceEdit.setText(distance, TextView.BufferType.EDITABLE)
        suppressTextEvents = false
        // Redraws the fuel-type grid so it matches editableFuelTypes after an undo.
        fuelTypeAdapter.notifyDataSetChanged()
    }

    private fun updateButtons() {
        // Buttons are animated only on the transition from hidden to visible, so repeated edits do
        // not restart the bounce.
        if (editingVehicle != vehicle) {
            if (undoButton.visibility != View.VISIBLE) {
                undoButton.visibility = View.VISIBLE
                val scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 0.6f, 1f, 0.8f, 1f)
                val scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 0.6f, 1f, 0.8f, 1f)
                val showAnimator = ObjectAnimator.ofPropertyValuesHolder(undoButton, scaleXHolder, scaleYHolder)
                showAnimator.duration = 400
                showAnimator.interpolator = BounceInterpolator()
                showAnimator.start()
            }
            if (saveButton.visibility != View.VISIBLE) {
                saveButton.visibility = View.VISIBLE
                val scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 0.6f, 1f, 0.8f, 1f)
                val scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 0.6f, 1f, 0.8f, 1f)
                val showAnimator = ObjectAnimator.ofPropertyValuesHolder(saveButton, scaleXHolder, scaleYHolder)
                showAnimator.duration = 400
                showAnimator.interpolator = BounceInterpolator()
                showAnimator.start()
            }
        } else {
            undoButton.visibility = View.GONE
            saveButton.visibility = View.GONE
        }
    }

    /**
     * Called from the consumption watcher with the typed value, not the model value. Tank 40 with
     * consumption 8 gives "500". A value of zero or below clears the distance field.
     */
    private fun updateDistance(consumption: Double) {
        val v = editingVehicle
        if (consumption > 0.0) {
            val distance = "%.0f".format(v.tankLiters.toDouble() / consumption * 100)
            // Writing only when the text differs avoids moving the cursor and selection
            // needlessly.
            if (distanceEdit.text.toString() != distance) {
                distanceEdit.setText(distance, TextView.BufferType.EDITABLE)
            }
        } else {
            distanceEdit.setText(null)
        }
    }

    /**
     * This is the inverse of updateDistance. Tank 50 with distance 800 gives 6.25, shown as
     * "6.25". Distance 400 gives 12.5, shown as "12.5", because values of 10 and above drop to one
     * decimal. Zero leaves the field untouched.
     */
    private fun updateConsumption(distance: Int) {
        val v = editingVehicle
        if (distance > 0) {
            val consumption = (v.tankLiters.toDouble() / distance * 100)
            val format = if (consumption < 10) "%.2f" else "%.1f"
            val consumptionString = format.format(consumption)
            if (consumptionEdit.text.toString() != consumptionString) {
                consumptionEdit.setText(consumptionString, TextView.BufferType.EDITABLE)
            }
        }
    }

    /**
     * When layout is true the side padding is recomputed from the current screen width, and the
     * list jumps rather than smooth-scrolls. Otherwise the slider smooth-scrolls to an item that
     * is already laid out.
     */
    private fun updateTankSlider(tankLiters: UInt, layout: Boolean) {
        if (layout) {
            // Half the screen width, less the difference between the two margin dimensions, is
            // applied on both sides so the first and last options can be scrolled to the middle.
            val padding = (resources.displayMetrics.widthPixels / 2) - (resources.getDimension(R.dimen.large_margin) - resources.getDimension(R.dimen.margin)).toInt()
            tankRecyclerView.setPadding(padding, 0, padding, 0)
        }
        val index = tankLiterOptions.indexOf(tankLiters.toString())
        if (index >= 0) {
            val layoutManager = tankRecyclerView.layoutManager as SliderLayoutManager
            val view = layoutManager.findViewByPosition(index)
            // After a jump or a layout change, the target view may not exist yet. scrollToPosition
            // brings it into range, and the delayed scrollToItem then aligns it once it has been
            // laid out.
            if (view != null && !layout) {
                layoutManager.scrollTo(view)
            } else {
                tankRecyclerView.scrollToPosition(index)
                // Scroll to the item again after a short delay
                tankRecyclerView.postDelayed({ scrollToItem(layoutManager, index) }, 250)
            }
            tankIndicator.visibility = View.VISIBLE
        } else {
            tankIndicator.visibility = View.INVISIBLE
        }
        // The slider shares the indicator's visibility, so both disappear for a tank size that has
        // no option.
        tankRecyclerView.visibility = tankIndicator.visibility
    }

    /**
     * Uses the tank value that was just typed, because editingVehicle.tankLiters is only updated
     * on focus loss or from the slider.
     */
    private fun updateDistanceFromTank(tankLiters: UInt) {
        val v = editingVehicle
        if (v.consumption > 0.0) {
            val distance = "%.0f".format(tankLiters.toDouble() / v.consumption * 100)
            if (distanceEdit.text.toString() != distance) {
                val text = "%.0f".format(tankLiters.toDouble() / v.consumption * 100)
                distanceEdit.setText(text, TextView.BufferType.EDITABLE)
            }
        } else {
            distanceEdit.setText(null)
        }
    }

    /**
     * Leaves without saving; only the save handler writes to ApplicationSettings.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Full screen is requested only in landscape.
        CoreHelper.setFullScreen(getActivity(), newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        // Screen width changes with rotation, so the slider padding is recomputed. Unparsable text
        // becomes 0, which has no slider option and hides the slider.
        val tankLiters = tankEdit.text.toString().toUIntOrNull() ?: 0u
        updateTankSlider(tankLiters, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.vehicle_activity)

        analytics = Analytics(this, Analytics.Screen.VEHICLE)

        findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            this.finish()
            this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }

        findViewById<ImageButton>(R.id.close_button).setOnClickListener {
            // Unlike the back button, close sets VEHICLES_RESULT_CODE for the calling activity.
            this.setResult(Consts.VEHICLES_RESULT_CODE)
            this.finish()
            this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }

        titleText = findViewById(R.id.title_text)

        iconImage = findViewById(R.id.icon_image)

        nameEdit = findViewById(R.id.name_edit)

        tankIndicator = findViewById(R.id.tank_indicator)
        tankRecyclerView = findViewById(R.id.tank_recycler_view)
        tankEdit = findViewById(R.id.tank_edit)

        consumptionEdit = findViewById(R.id.consumption_edit)

        distanceEdit = findViewById(R.id.distance_edit)

        nameEdit.setSelectAllOnFocus(true)
        tankEdit.setSelectAllOnFocus(true)
        consumptionEdit.setSelectAllOnFocus(true)
        distanceEdit.setSelectAllOnFocus(true)

        // Suppresses the text selection action menu
        val actionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean = false
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean = false
            override fun onDestroyActionMode(mode: ActionMode?) {}
        }
        // Search, Done or an Enter key-down ends editing unless Shift is held. Returning false
        // lets the default IME handling still run.
        val editorActionListener = TextView.OnEditorActionListener { view, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                event?.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event == null || !event.isShiftPressed) {
                    // the user is done typing
                    (view as EditText).endEditing()
                }
            }
            false // pass on to other listeners.
        }
        // Commits a field to editingVehicle when it loses focus. The distance field is never
        // parsed itself; its effect reaches the model through the consumption text that its
        // watcher rewrote.
        val focusListener = View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                val editText = view as EditText
                if (editText == nameEdit) {
                    val name = nameEdit.text.toString()
                    editingVehicle.name = name
                } else {
                    // Text that does not parse falls back to the stored vehicle's value, not the
                    // last edited value.
                    val tank = tankEdit.text.toString().toUIntOrNull() ?: vehicle.tankLiters
                    editingVehicle.tankLiters = tank

                    val consumptionString = consumptionEdit.text.toString().replace(',', '.')
                    val consumption = consumptionString.toDoubleOrNull() ?: vehicle.consumption
                    editingVehicle.consumption = consumption

                    // Reformats all three numeric fields from the committed values, so for example
                    // distance is recomputed from the stored tank and consumption.
                    refreshFields()
                }
                updateButtons()
            }
        }
        nameEdit.onFocusChangeListener = focusListener
        tankEdit.onFocusChangeListener = focusListener
        consumptionEdit.onFocusChangeListener = focusListener
        distanceEdit.onFocusChangeListener = focusListener
        tankEdit.customSelectionActionModeCallback = actionModeCallback
        consumptionEdit.customSelectionActionModeCallback = actionModeCallback
        distanceEdit.customSelectionActionModeCallback = actionModeCallback
        // The tank range 1–999 matches the watcher's check below. Distance is held to 1–9999 the
        // same way.
        tankEdit.filters = arrayOf(MinMaxInputFilter(1, 999))
        consumptionEdit.filters = arrayOf(DecimalDigitsInputFilter(2, 2))
        distanceEdit.filters = arrayOf(MinMaxInputFilter(1, 9999))

        tankEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (suppressTextEvents) return
                val tankLiters = s?.toString()?.toUIntOrNull() ?: 0u
                // Empty or out-of-range text is ignored, so a half-typed value does not clear the
                // distance field or hide the slider.
                if (tankLiters in 1u..999u) {
                    suppressTextEvents = true
                    updateDistanceFromTank(tankLiters)
                    // layout is false here, so the slider smooth-scrolls when the target item is
                    // already on screen.
                    updateTankSlider(tankLiters, false)
                    suppressTextEvents = false
                }

            }
        })

        consumptionEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (suppressTextEvents) return
                // Unparsable text becomes 0.0, which makes updateDistance clear the distance
                // field.
                val consumption = s?.toString()?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
                if (consumption > 0.0 || consumption < 100.0) {
                    suppressTextEvents = true
                    updateDistance(consumption)
                    suppressTextEvents = false
                }
            }
        })

        distanceEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (suppressTextEvents) return
                // Only whole kilometres are parsed; anything else becomes 0 and is skipped by the
                // range check.
                val distance = s?.toString()?.toIntOrNull() ?: 0
                if (distance in 1..9999) {
                    suppressTextEvents = true
                    updateConsumption(distance)
                    suppressTextEvents = false
                }
            }
        })

        nameEdit.setOnEditorActionListener(editorActionListener)
        tankEdit.setOnEditorActionListener(editorActionListener)
        consumptionEdit.setOnEditorActionListener(editorActionListener)
        distanceEdit.setOnEditorActionListener(editorActionListener)

        // The index comes from the launching intent and defaults to the first vehicle. It is also
        // the slot that is overwritten on save.
        vehicleIndex = intent.getIntExtra("vehicle_index", 0)
        vehicle = ApplicationSettings.vehicles[vehicleIndex]
        editingVehicle = vehicle.copy()
        editableFuelTypes.addAll(editingVehicle.fuelTypes)
        editingVehicle.fuelTypes = editableFuelTypes

        val fuelTypeRecyclerView: RecyclerView = findViewById(R.id.fuel_type_recycler_view)
        // The trailing lambda runs after the adapter changes the selection. The AdBlue price
        // warning is shown until its message callback stores the acknowledgement, after which it
        // is not shown again.
        fuelTypeAdapter = FuelTypeRecyclerAdapter(this, FuelTypeAdapterMode.SELECTION_TEXT, Utilities.fuelTypes.toList(), editableFuelTypes) {
            if (editableFuelTypes.contains(FuelType.AD_BLUE)) {
                if(!ApplicationSettings.acknowledgements.contains(getString(R.string.ad_blue))) {
                    val message = MessageInfo(R.string.warning, R.string.ad_blue_price_warning, true)
                    MessageView(this).show(message) {
                        ApplicationSettings.acknowledgements = ApplicationSettings.acknowledgements + getString(R.string.ad_blue)
                    }
                }
            }
            updateButtons()
        }
        fuelTypeRecyclerView.layoutManager = GridLayoutManager(this, fuelTypeAdapter.getColumnCount())
        fuelTypeRecyclerView.adapter = fuelTypeAdapter

        // Fires when the slider settles on an item. Setting the tank text also triggers the tank
        // watcher (the flag is not raised here), which updates the distance. The model is then
        // updated directly and every field is rewritten.
        val layoutManager = SliderLayoutManager(this).apply {
            callback = SliderLayoutManager.OnItemSelectedListener  { position ->
                val tankLiters = tankLiterOptions[position]
                if (tankEdit.text.toString() != tankLiters) {
                    tankEdit.setText(tankLiters)
                    tankEdit.selectAll()
                    editingVehicle.tankLiters = tankLiters.toUInt()
                    refreshFields()
                    updateButtons()
                }
            }
        }
        tankRecyclerView.layoutManager = layoutManager
        // A tap on a slider item applies the same update as the settle callback, then centres the
        // tapped item.
        tankRecyclerView.adapter = SliderRecyclerAdapter(tankLiterOptions) { itemView ->
            val position = tankRecyclerView.getChildLayoutPosition(itemView)
            val tankLiters = tankLiterOptions[position]
            if (tankEdit.text.toString() != tankLiters) {
                tankEdit.setText(tankLiters)
                tankEdit.selectAll()
                editingVehicle.tankLiters = tankLiters.toUInt()
                refreshFields()
                updateButtons()
            }
            (tankRecyclerView.layoutManager as SliderLayoutManager).scrollTo(itemView)
        }
        // Done before refreshFields so the padding exists before the first scroll to the vehicle's
        // tank size.
        updateTankSlider(editingVehicle.tankLiters, true)

        refreshFields()

        val parent = iconImage.parent as ViewGroup
        // Tapping anywhere in the icon's container opens the vehicle-type picker in the
        // picker_layout container. A negative index from the picker changes nothing.
        parent.setOnClickListener {
            val items = Utilities.vehicleTypes.map { PickerItem(it.toResourceId(), it.toStringId()) }
            val pickerFragment = PickerFragment(items) { index ->
                if (index >= 0) {
                    editingVehicle.type = Utilities.vehicleTypes[index]
                    iconImage.setImageResource(editingVehicle.type.toResourceId())
                    updateButtons()
                }
            }
            supportFragmentManager.beginTransaction().add(R.id.picker_layout, pickerFragment).commit()
        }

        undoButton = findViewById(R.id.undo_button)
        saveButton = findViewById(R.id.save_button)

        undoButton.visibility = View.GONE
        saveButton.visibility = View.GONE

        val undoParent = undoButton.parent as ViewGroup
        // Clicks are handled on the container and count only while its first child, the button, is
        // enabled and visible. The button is GONE whenever nothing has changed.
        undoParent.setOnClickListener { view ->
            val child = (view as ViewGroup).getChildAt(0)
            val enabled = child.isEnabled && child.visibility == View.VISIBLE
            if (enabled) {
                // Discards every edit by copying the stored vehicle again. layout is true, so the
                // slider jumps and re-aligns after the delay.
                editingVehicle = vehicle.copy()
                editableFuelTypes.clear()
                editableFuelTypes.addAll(editingVehicle.fuelTypes)
                editingVehicle.fuelTypes = editableFuelTypes
                updateTankSlider(editingVehicle.tankLiters, true)
                refreshFields()
                updateButtons()
            }
        }
        val saveParent = saveButton.parent as ViewGroup
        saveParent.setOnClickListener { view ->
            val child = (view as ViewGroup).getChildAt(0)
            val enabled = child.isEnabled && child.visibility == View.VISIBLE
            if (enabled) {
                // Dropping focus runs the focus listener, which commits any field still being
                // typed into editingVehicle before it is stored.
                this.currentFocus?.clearFocus()
                val settings = ApplicationSettings
                val selectedVehicle = settings.vehicle
                val vehicles = settings.vehicles.toMutableList()
                // The currently selected vehicle is located before its slot may be replaced. The
                // selection is then re-read from that index, so if the edited vehicle was the
                // selected one, the selection becomes the new object.
                val index = vehicles.indexOf(selectedVehicle)
                // If the vehicle's current fuel type was deselected, the first remaining type
                // becomes the current one.
                if (!editingVehicle.fuelTypes.contains(editingVehicle.fuelType)) {
                    editingVehicle.fuelType = editingVehicle.fuelTypes.first()
                }
                vehicles[vehicleIndex] = editingVehicle
                settings.vehicles = vehicles
                settings.vehicle = vehicles[index]

                updateButtons()
                // The same result code as the close button tells the caller that the vehicle list
                // may have changed.
                this.setResult(Consts.VEHICLES_RESULT_CODE)
                this.finish()
                this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        analytics.setScreen(Analytics.Screen.VEHICLE)
    }

    /**
     * register and unregister are paired across onStart and onStop, so listening happens only
     * while the activity is visible.
     */
    override fun onStart() {
        super.onStart()
        keyboardManager.register()
    }

    override fun onStop() {
        super.onStop()
        keyboardManager.unregister()
    }

    companion object {
        /**
         * Used by the delayed retry in updateTankSlider. If the item still has no view, nothing
         * happens.
         */
        private fun scrollToItem(layoutManager: SliderLayoutManager, position: Int) {
            layoutManager.findViewByPosition(position)?.let {
                layoutManager.scrollTo(it)
            }
        }
    }
}
