/*
 * Lets the user edit a working copy of the stored vehicle list and choose which vehicle is
 * selected, then either save it back to ApplicationSettings or undo back to the stored state. The
 * copy, editingVehicles, is the same list object the RecyclerView adapter shows. Because of that,
 * edits are made in place and the adapter is then told to redraw. After any change, the working
 * state is compared with ApplicationSettings, and the undo and save buttons appear only while they
 * differ. Adding a vehicle goes through a PickerFragment. Editing one first saves the working
 * state, then opens VehicleActivity for a result.
 */
package com.veltania.gasnow.activities

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.PickerItem
import com.veltania.gasnow.entities.Vehicle
import com.veltania.gasnow.entities.VehicleType
import com.veltania.gasnow.fragments.PickerFragment
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.Utilities
import com.veltania.gasnow.utilities.equals
import com.veltania.gasnow.utilities.getActivity
import com.veltania.gasnow.views.VehicleRecyclerAdapter
import kotlin.math.max

class VehiclesActivity: AppCompatActivity() {
    private lateinit var vehicleRecyclerAdapter: VehicleRecyclerAdapter
    /**
     * Selection index last written to ApplicationSettings; comparing it with the adapter's own
     * selectedIndex shows whether the selection has unsaved changes.
     */
    private var selectedIndex: Int = 0
    /**
     * Shared with the adapter, so undo refills this same instance with clear and addAll; assigning
     * a new list would leave the adapter showing the old one.
     */
    private lateinit var editingVehicles: MutableList<Vehicle>
    private lateinit var undoButton: ImageButton
    private lateinit var saveButton: ImageButton
    private lateinit var analytics: Analytics

    /**
     * Finishes without calling setResult, so unsaved edits are dropped and the caller gets
     * Android's default result.
     */
    private fun onBackButtonClick(view: View) {
        finish()

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    /**
     * Reports VEHICLES_RESULT_CODE to the caller but does not save the working copy.
     */
    private fun onCloseButtonClick(view: View) {
        setResult(Consts.VEHICLES_RESULT_CODE)
        finish()

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    private fun onUndoButtonClick(view: View) {
        // Reloads copies of the stored vehicles and puts the adapter back on the saved selection,
        // so the comparison in updateButtonVisibility then matches and both buttons hide.
        fun updateView() {
            editingVehicles.clear()
            editingVehicles.addAll(ApplicationSettings.vehicles.map { it.copy() })
            vehicleRecyclerAdapter.selectedIndex = selectedIndex
            vehicleRecyclerAdapter.notifyDataSetChanged()

            updateButtonVisibility()
        }

        // The click lands on the container; only act while its button is shown and enabled
        val actualView: View = (view as ViewGroup).getChildAt(0)

        if ((!actualView.isEnabled) || (actualView.visibility != View.VISIBLE)) {
            return
        }

        updateView()
    }

    private fun onSaveButtonClick(view: View) {
        fun updateApplicationSettings() {
            // The adapter's current selection becomes the saved one before it is used as an index
            // below.
            selectedIndex = vehicleRecyclerAdapter.selectedIndex

            val vehicles: List<Vehicle> = editingVehicles.map { it.copy() }
            // With an empty working list, the stored settings are left as they are, because
            // vehicles[selectedIndex] would have nothing to return; the screen still closes with
            // the result code.
            if (vehicles.isNotEmpty()) {
                ApplicationSettings.vehicles = vehicles
                ApplicationSettings.vehicle = vehicles[selectedIndex]
            }

            updateButtonVisibility()

            setResult(Consts.VEHICLES_RESULT_CODE)
            finish()

            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }

        // The click lands on the container; only act while its button is shown and enabled
        val actualView: View = (view as ViewGroup).getChildAt(0)

        if ((!actualView.isEnabled) || (actualView.visibility != View.VISIBLE)) {
            return
        }

        updateApplicationSettings()
    }

    private fun onAddButtonClick(vehicleRecyclerView: RecyclerView, view: View) {
        // Called by the picker; a negative index means nothing was picked. Otherwise the index
        // refers to Utilities.vehicleTypes, in the same order used to build pickerItems below.
        fun callback(index: Int) {
            if (index < 0) {
                return
            }

            val vehicleType: VehicleType = Utilities.vehicleTypes[index]
            editingVehicles.add(Vehicle(vehicleType))
            vehicleRecyclerView.adapter!!.notifyDataSetChanged()

            updateButtonVisibility()
        }

        analytics.logEvent(Analytics.Event.ADD_VEHICLE)

        val pickerItems: List<PickerItem> = Utilities.vehicleTypes.map { vehicleType ->
            PickerItem(vehicleType.toResourceId(), vehicleType.toStringId())
        }

        // The picker is added on top of R.id.picker_layout, and its choice comes back through
        // callback.
        val pickerFragment = PickerFragment(pickerItems) { callback(it) }

        supportFragmentManager
            .beginTransaction()
            .add(R.id.picker_layout, pickerFragment)
            .commit()
    }

    /**
     * Both buttons are shown together whenever the selection or the list differs from
     * ApplicationSettings. For example, adding one vehicle to a stored list of two makes the sizes
     * differ, so both buttons appear.
     */
    private fun updateButtonVisibility() {
        fun showUndoButton(show: Boolean) {
            fun getAnimation() = ObjectAnimator.ofPropertyValuesHolder(
                undoButton,
                PropertyValuesHolder.ofFloat("scaleX", 0.6f, 1f, 0.8f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 0.6f, 1f, 0.8f, 1f)
            ).apply {
                duration = 400
                interpolator = BounceInterpolator()
            }

            // The bounce runs only when the button goes from hidden to visible, so repeated calls
            // while it is already shown do not restart it; the scale goes 0.6, 1, 0.8, 1 over 400
            // ms.
            if (show) {
                if (undoButton.visibility != View.VISIBLE) {
                    undoButton.visibility = View.VISIBLE

                    getAnimation()?.start()
                }
            }
            else if (undoButton.visibility != View.GONE) {
                undoButton.visibility = View.GONE
            }
        }

        fun showSaveButton(show: Boolean) {
            fun getAnimation() = ObjectAnimator.ofPropertyValuesHolder(
                saveButton,
                PropertyValuesHolder.ofFloat("scaleX", 0.6f, 1f, 0.8f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 0.6f, 1f, 0.8f, 1f)
            ).apply {
                duration = 400
                interpolator = BounceInterpolator()
            }

            if (show) {
                if (saveButton.visibility != View.VISIBLE) {
                    saveButton.visibility = View.VISIBLE

                    getAnimation()?.start()
                }
            }
            else if (saveButton.visibility != View.GONE) {
                saveButton.visibility = View.GONE
            }
        }

        // equals here is the imported utilities function that compares the two lists, not
        // Any.equals.
        if ((selectedIndex == vehicleRecyclerAdapter.selectedIndex) && equals(editingVehicles, ApplicationSettings.vehicles)) {
            showUndoButton(false)
            showSaveButton(false)
        }
        else {
            showUndoButton(true)
            showSaveButton(true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any non-cancelled result from the screen opened by onEditClick is passed up to this
        // activity's caller, and this screen closes as well; a cancel leaves it open.
        if ((requestCode == Consts.VEHICLES_REQUEST_CODE) && (resultCode != RESULT_CANCELED)) {
            setResult(resultCode, data)
            finish()
        }
    }

    /**
     * System back behaves like the back button: no result is set, and the same slide-out animation
     * plays.
     */
    @Suppress("deprecation")
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Full screen is turned on in landscape and off in other orientations.
        CoreHelper.setFullScreen(getActivity(), newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.vehicles_activity)

        analytics = Analytics(this, Analytics.Screen.VEHICLES)

        findViewById<ImageButton>(R.id.back_button).setOnClickListener { onBackButtonClick(it) }
        findViewById<ImageButton>(R.id.close_button).setOnClickListener { onCloseButtonClick(it) }

        // indexOf returns -1 when the current vehicle is not in the list, for example when the
        // list is empty; max clamps that to 0.
        selectedIndex = max(ApplicationSettings.vehicles.indexOf(ApplicationSettings.vehicle), 0)
        editingVehicles = ApplicationSettings.vehicles.map { it.copy() }.toMutableList()

        val vehicleRecyclerView = findViewById<RecyclerView>(R.id.vehicle_recycler_view).apply {
            layoutManager = LinearLayoutManager(this@VehiclesActivity, RecyclerView.VERTICAL, false)

            // The adapter gets the working list and the starting selection; also stores it in
            // vehicleRecyclerAdapter, which updateButtonVisibility reads.
            adapter = VehicleRecyclerAdapter(this@VehiclesActivity, editingVehicles, selectedIndex, object : VehicleRecyclerAdapter.Listener {
                override fun onEditClick(index: Int) {
                    fun saveVehicles() {
                        // Saves the working state before launching, so the vehicle_index extra
                        // points into the list that was just written to ApplicationSettings.
                        selectedIndex = vehicleRecyclerAdapter.selectedIndex
                        ApplicationSettings.vehicles = editingVehicles.map { it.copy() }
                        ApplicationSettings.vehicle = ApplicationSettings.vehicles[selectedIndex]

                        updateButtonVisibility()
                    }

                    analytics.logEvent(Analytics.Event.EDIT_VEHICLE)

                    saveVehicles()

                    val intent = Intent(this@VehiclesActivity, VehicleActivity::class.java).apply {
                        putExtra("vehicle_index", index)
                    }

                    this@VehiclesActivity.startActivityForResult(intent, Consts.VEHICLES_REQUEST_CODE)
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                }

                // Called by the adapter when the list or selection changes, so the buttons track
                // unsaved edits.
                override fun onChange() {
                    updateButtonVisibility()
                }
            }).also { vehicleRecyclerAdapter = it }
        }

        // Both buttons start hidden because the working copy starts equal to the stored settings.
        undoButton = findViewById<ImageButton>(R.id.undo_button).apply {
            visibility = View.GONE
        }

        saveButton = findViewById<ImageButton>(R.id.save_button).apply {
            visibility = View.GONE
        }

        (undoButton.parent as ViewGroup).setOnClickListener { onUndoButtonClick(it) }
        (saveButton.parent as ViewGroup).setOnClickListener { onSaveButtonClick(it) }
        // The RecyclerView is passed along so the picker callback can refresh it after appending.
        findViewById<ImageButton>(R.id.add_button).setOnClickListener { onAddButtonClick(vehicleRecyclerView, it) }
    }

    override fun onResume() {
        super.onResume()

        // Sets the analytics screen again each time this activity comes back to the front, for
        // example after returning from VehicleActivity.
        analytics.setScreen(Analytics.Screen.VEHICLES)
    }
}
