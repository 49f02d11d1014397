/*
 * Lets the user edit a price alert: an on/off state, a radius, a favorites-only flag and a list of
 * price thresholds, one per fuel type. The saved state sits in ApplicationSettings and
 * notification, while edits go to editingNotification, editingFuelPriceThresholds and alertRadius;
 * updateButtonStates compares the two sides to show or hide the undo and save buttons. saveAndRun
 * sends the editing copy through NotificationRequest.save and, only on success, commits it and
 * starts or stops NotificationManager. Turning the alert on first checks location permission and
 * may go through a permission request (code 1000) or the app settings screen (code 1001), whose
 * results return in onRequestPermissionsResult and onActivityResult.
 */
package com.veltania.gasnow.activities

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputFilter
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltania.core.entities.IconType
import com.veltania.core.entities.MessageInfo
import com.veltania.core.utilities.CoreHelper
import com.veltania.core.utilities.MinMaxInputFilter
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.entities.Notification
import com.veltania.gasnow.entities.NotificationFuelPrice
import com.veltania.gasnow.entities.PickerItem
import com.veltania.gasnow.fragments.PickerFragment
import com.veltania.gasnow.requests.NotificationRequest
import com.veltania.gasnow.utilities.ActivityAnalytics
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.NotificationManager
import com.veltania.gasnow.utilities.SoftKeyboardManager
import com.veltania.gasnow.utilities.Utilities
import com.veltania.gasnow.utilities.activity
import com.veltania.gasnow.utilities.endEditing
import com.veltania.gasnow.views.FuelPriceThresholdRecyclerAdapter
import com.veltania.gasnow.views.LocationView
import com.veltania.gasnow.views.MessageView
import com.veltania.gasnow.views.WaitView
import com.veltania.gasnow.widgets.SwitchWidget

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PriceAlertActivity : AppCompatActivity(), ActivityAnalytics {

    /**
     * Assigned in onCreate; onResume sets its screen again each time the activity comes back to
     * the front.
     */
    override lateinit var analytics: Analytics
    private val keyboardManager = SoftKeyboardManager(this)

    /**
     * Kept apart from the notification and compared with ApplicationSettings.alertRadius to detect
     * an unsaved radius change.
     */
    private var alertRadius = 0
    /**
     * Last saved state, replaced only after a successful save; editingNotification is the working
     * copy that is compared against it.
     */
    private lateinit var notification: Notification
    private lateinit var editingNotification: Notification
    /**
     * The same list instance is handed to the recycler adapter in onCreate, so it is changed in
     * place and never reassigned after that.
     */
    private lateinit var editingFuelPriceThresholds: MutableList<NotificationFuelPrice>
    private lateinit var favoriteOnlySwitch: SwitchWidget
    private lateinit var fuelPriceThresholdRecyclerView: RecyclerView
    private lateinit var addFuelTypeButton: ImageButton
    private lateinit var undoButton: ImageButton
    private lateinit var saveButton: ImageButton
    private lateinit var activationSwitch: SwitchWidget
    /**
     * Fuel types not yet in the threshold list, in Utilities.fuelTypes order; the picker's index
     * points into this list.
     */
    private lateinit var availableFuelTypes: List<FuelType>
    private lateinit var alertRadiusEdit: EditText
    private lateinit var configurationLayout: LinearLayout
    private lateinit var viewLayout: ViewGroup

    /**
     * Animation runs only when the button goes from hidden to visible, so repeated calls while it
     * is already shown do not replay it. The scale goes 0.6, 1.0, 0.8, 1.0 over 400 ms with a
     * bounce.
     */
    private fun setButtonVisible(button: View, isVisible: Boolean) {
        if (isVisible) {
            if (button.visibility != View.VISIBLE) {
                button.visibility = View.VISIBLE

                val scaleX = PropertyValuesHolder.ofFloat("scaleX", 0.6f, 1.0f, 0.8f, 1.0f)
                val scaleY = PropertyValuesHolder.ofFloat("scaleY", 0.6f, 1.0f, 0.8f, 1.0f)
                val animation = ObjectAnimator.ofPropertyValuesHolder(button, scaleX, scaleY)
                animation.duration = 400
                animation.interpolator = BounceInterpolator()
                animation.start()
            }
        } else {
            button.visibility = View.GONE
        }
    }

    /**
     * Closes without the unsaved-changes prompt and without setting a result, unlike
     * onCloseButtonClick.
     */
    private fun onBackButtonClick(activity: PriceAlertActivity, view: View) {
        activity.finish()
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    private fun onCloseButtonClick(activity: PriceAlertActivity, view: View) {
        // Clearing focus makes onAlertRadiusFocusChange commit typed radius text and refresh the
        // save button before its visibility is checked below.
        currentFocus?.let { it.clearFocus() }

        if (activity.saveButton.visibility == View.VISIBLE) {
            val messageInfo = MessageInfo(
                IconType.INFORMATION, R.string.information, R.string.unsaved_changes,
                arrayOf(R.string.save, R.string.discard), true
            )

            // Result 0 saves and closes only if the save succeeds, result 1 drops the edits and
            // closes, and any other result leaves the screen open.
            MessageView(activity).show(messageInfo) { result ->
                when (result) {
                    0 -> activity.saveAndRun { activity.closeWithResult() } //Save
                    1 -> { //Discard
                        resetEditing()
                        closeWithResult()
                    }
                }
            }
        } else {
            activity.closeWithResult()
        }
    }

    private fun closeWithResult() {
        // Gives the caller Consts.PRICE_ALERT_RESULT_CODE on every close through this path,
        // whether changes were saved or discarded.
        setResult(Consts.PRICE_ALERT_RESULT_CODE)
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    private fun onAlertRadiusEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        var isEnterPressed = false
        // A hardware Enter counts only on key down, so the key-up of the same press does not end
        // editing a second time.
        if (event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {
            isEnterPressed = true
        }

        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || isEnterPressed) {
            // Shift+Enter is left alone. Both branches return false, so the event is never
            // reported as consumed.
            if (event == null || !event.isShiftPressed) {
                (view as EditText).endEditing()
                return false
            }
        }
        return false
    }

    private fun onAlertRadiusFocusChange(activity: PriceAlertActivity, view: View, hasFocus: Boolean) {
        if (!hasFocus) {
            val editView = view as EditText

            // Empty or non-numeric text falls back to 20; the text is then written back so the
            // field shows the value actually kept, e.g. a blank field is displayed as "20".
            activity.alertRadius = editView.text.toString().toIntOrNull() ?: 20
            activity.alertRadiusEdit.setText(activity.alertRadius.toString(), android.widget.TextView.BufferType.EDITABLE)
            activity.updateButtonStates()
        }
    }

    /**
     * A checked switch means the alert is disabled, so isChecked is stored directly into
     * isDisabled.
     */
    private fun onActivationChanged(activity: PriceAlertActivity, button: CompoundButton, isChecked: Boolean) {
        activity.editingNotification.isDisabled = isChecked
        activity.configurationLayout.visibility = if (activity.editingNotification.isDisabled) View.GONE else View.VISIBLE

        if (!activity.editingNotification.isDisabled) {
            // Before Android Q fine location is checked, from Q on background location, matching
            // the permissions requested further down.
            val isPermissionMissing = if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                ContextCompat.checkSelfPermission(
                    activity,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            } else {
                ContextCompat.checkSelfPermission(
                    activity,
                    android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            }

            if (!isPermissionMissing) {
                // Saves at once, and saveAndRun sends the whole editing copy, so any other pending
                // edits and the radius are committed along with the new state.
                activity.saveAndRun {}
            } else {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                    // Request code 1000 is answered in onRequestPermissionsResult, which looks
                    // only at the first result, the fine-location one.
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        1000
                    )
                } else {
                    LocationView(activity).show {result ->
                        if (result == 0) {
                            val shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                                activity,
                                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            )

                            // The background request goes out once through the settings flag, or
                            // again when the system says a rationale should be shown; otherwise
                            // the user is sent to the app details settings screen, answered in
                            // onActivityResult with code 1001.
                            if (ApplicationSettings.shouldRequestBackgroundLocation || shouldShowRequestPermissionRationale) {
                                ApplicationSettings.shouldRequestBackgroundLocation = false

                                ActivityCompat.requestPermissions(
                                    activity,
                                    arrayOf(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                                    1000
                                )
                            } else {
                                val intent = Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:com.veltania.gasnow")
                                )
                                activity.startActivityForResult(intent, 1001)
                            }
                        } else {
                            // Declining the location prompt puts the switch back in the disabled
                            // position.
                            activity.activationSwitch.isChecked = true
                        }
                    }
                }
            }
        } else {
            activity.saveAndRun {}
        }
    }

    private fun onFavoriteOnlyChanged(activity: PriceAlertActivity, button: CompoundButton, isChecked: Boolean) {
        // The switch is inverted relative to the field: checked means favoritesOnly is false.
        activity.editingNotification.favoritesOnly = !isChecked
        activity.updateButtonStates()
    }

    private fun onAddFuelTypeClick(activity: PriceAlertActivity, view: View) {
        // Clears focus so a radius being typed is committed before the picker opens.
        currentFocus?.let { it.clearFocus() }

        val pickerItems = activity.availableFuelTypes.map { PickerItem(it.toResourceId(), it.toStringId()) }.toMutableList()

        val fragment = PickerFragment(pickerItems) { index ->
            if (index < 0) {
                return@PickerFragment
            }

            val selectedFuelType = activity.availableFuelTypes[index]

            // Keeps the threshold list ordered as Utilities.fuelTypes. With order A, B, C and a
            // list of A, C, picking B gives selectedIndex 1; A's index 0 is not greater, C's index
            // 2 is, so insertIndex becomes 1 and the list becomes A, B, C. If no later type is
            // found, insertIndex stays -1 and the item is appended.
            val selectedIndex = Utilities.fuelTypes.indexOf(selectedFuelType)
            var insertIndex = -1

            for (i in 0 until activity.editingFuelPriceThresholds.count()) {
                if (selectedIndex < Utilities.fuelTypes.indexOf(activity.editingFuelPriceThresholds[i].fuelType)) {
                    insertIndex = i
                    break
                }
            }

            val newValue = NotificationFuelPrice()
            newValue.fuelType = selectedFuelType

            if (insertIndex >= 0) {
                activity.editingFuelPriceThresholds.add(insertIndex, newValue)
            } else {
                activity.editingFuelPriceThresholds.add(newValue)
            }

            activity.fuelPriceThresholdRecyclerView.adapter?.notifyDataSetChanged()
            // Points the editing notification at the shared list so updateButtonStates sees the
            // added item.
            activity.editingNotification.values = activity.editingFuelPriceThresholds

            activity.updateAvailableFuelTypes()
            activity.updateButtonStates()
        }
        activity.supportFragmentManager.beginTransaction()
            .add(R.id.picker_layout, fragment)
            .commit()
    }

    private fun onUndoContainerClick(activity: PriceAlertActivity, view: View) {
        // The listener is on the container; child 0 is the button, which is hidden when there are
        // no changes, so taps on the empty area are ignored.
        val viewGroup = view as ViewGroup
        val image = viewGroup.getChildAt(0)

        if (image.isEnabled && image.visibility == View.VISIBLE) {
            resetEditing()
        }
    }

    private fun onSaveContainerClick(activity: PriceAlertActivity, view: View) {
        val viewGroup = view as ViewGroup
        val image = viewGroup.getChildAt(0)

        if (image.isEnabled && image.visibility == View.VISIBLE) {
            // Closes only after a successful save, because the callback runs only on success.
            saveAndRun { closeWithResult() }
        }
    }

    private fun saveAndRun(action: () -> Unit) {
        currentFocus?.let { it.clearFocus() }

        // The wait view is shown until the request finishes either way.
        val waitView = WaitView(viewLayout, false)
        waitView.setLoading(true)

        CoroutineScope(Dispatchers.Main).launch {
            // Runs on the main dispatcher; on failure nothing is committed, the editing state
            // stays as it was and action is not called.
            runCatching { NotificationRequest.save(editingNotification) }
                .onSuccess {
                    waitView.setLoading(false)
                    //Save changes
                    ApplicationSettings.alertRadius = alertRadius
                    notification = editingNotification.copy()
                    ApplicationSettings.notification = notification

                    // The background manager is started only when the alert is enabled and at
                    // least one threshold is above 0.001; with thresholds 0.0 and 1.459 it starts,
                    // with all zero it stops.
                    if (!notification.isDisabled && notification.values.any { it.priceThreshold > 0.001 }) {
                        NotificationManager.getInstance().start(activity = this@PriceAlertActivity)
                    } else {
                        NotificationManager.getInstance().stop(activity = this@PriceAlertActivity)
                    }
                    // After the commit, notification equals editingNotification, so the undo and
                    // save buttons hide.
                    updateButtonStates()
                    action()
                }
                .onFailure { exception ->
                    waitView.setLoading(false)
                    MessageView(this@PriceAlertActivity).show(MessageInfo(exception as Exception))
                }
        }
    }

    /**
     * Restores the radius, the favorites switch and the threshold list from the saved state.
     */
    private fun resetEditing() {
        currentFocus?.let { it.clearFocus() }

        alertRadius = ApplicationSettings.alertRadius
        alertRadiusEdit.setText(alertRadius.toString(), android.widget.TextView.BufferType.EDITABLE)
        favoriteOnlySwitch.isChecked =!notification.favoritesOnly

        editingNotification = notification.copy()
        // Cleared and refilled in place so the recycler adapter, which holds this same list, shows
        // the restored thresholds.
        editingFuelPriceThresholds.clear()
        editingFuelPriceThresholds.addAll(editingNotification.values)

        fuelPriceThresholdRecyclerView.adapter?.notifyDataSetChanged()
        updateAvailableFuelTypes()
        updateButtonStates()
    }

    private fun updateAvailableFuelTypes() {
        val allFuelTypes = Utilities.fuelTypes.toList()
        val selectedFuelTypes = editingFuelPriceThresholds.map { it.fuelType }
        // Removes the chosen types; when every type is chosen the add button is disabled and
        // dimmed to half opacity.
        availableFuelTypes = allFuelTypes.minus(selectedFuelTypes)

        addFuelTypeButton.isEnabled = availableFuelTypes.isNotEmpty()
        addFuelTypeButton.alpha = if (addFuelTypeButton.isEnabled) 1.0f else 0.5f
    }

    private fun updateButtonStates() {
        // Buttons show when the notification or the radius differs from the saved value.
        // Notifications are compared with ==, so the result depends on how Notification defines
        // equality.
        val value = !( (editingNotification == notification) && (alertRadius == ApplicationSettings.alertRadius) )
        setButtonVisible(undoButton, value)
        setButtonVisible(saveButton, value)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Back from the settings screen, the permission is read again: the alert stays enabled
        // only if it was granted, and the switch, layout and saved state follow that.
        if (requestCode == 1001) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                editingNotification.isDisabled = ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            } else {
                editingNotification.isDisabled = ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            }
            activationSwitch.isChecked = editingNotification.isDisabled
            configurationLayout.visibility = if (editingNotification.isDisabled) View.GONE else View.VISIBLE
            saveAndRun {}
        }
    }

    /**
     * Like the back button, this closes without prompting and without setting a result.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Passes whether the new orientation is landscape.
        CoreHelper.setFullScreen(activity, newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.price_alert_activity)
        analytics = Analytics(this, Analytics.Screen.PRICE_ALERT)

        findViewById<ImageButton>(R.id.back_button).setOnClickListener { view ->
            onBackButtonClick(this, view)
        }

        //Initialize data
        alertRadius = ApplicationSettings.alertRadius
        notification = ApplicationSettings.notification
        // An alert with no thresholds is seeded with one empty entry per fuel type of the
        // configured vehicle.
        notification.values = if (notification.values.isNotEmpty()) {
            notification.values
        } else {
            ApplicationSettings.vehicle.fuelTypes.map { NotificationFuelPrice(it) }.toMutableList()
        }

        //Fix missing permission
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            // An alert that is enabled but lacks the needed location permission is shown and kept
            // as disabled.
            notification.isDisabled = notification.isDisabled || ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        } else {
            notification.isDisabled = notification.isDisabled || ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        }

        // Both the editing copy and the shared threshold list must exist before the adapter is
        // built below.
        editingNotification = notification.copy()
        editingFuelPriceThresholds = editingNotification.values.toMutableList()

        viewLayout = findViewById(R.id.view_layout)
        configurationLayout = findViewById(R.id.configuration_layout)
        configurationLayout.visibility = if (editingNotification.isDisabled) View.GONE else View.VISIBLE

        undoButton = findViewById(R.id.undo_button)
        saveButton = findViewById(R.id.save_button)
        // Hidden at start since nothing differs yet; updateButtonStates controls them from here
        // on.
        undoButton.visibility = View.GONE
        saveButton.visibility = View.GONE

        findViewById<ImageButton>(R.id.close_button).setOnClickListener { view ->
            onCloseButtonClick(this, view)
        }

        alertRadiusEdit = findViewById(R.id.alert_radius_edit)
        // The filter is given the bounds 1 and 40 for the radius.
        alertRadiusEdit.filters = arrayOf<InputFilter>(
            MinMaxInputFilter(
                _minimum = 1,
                _maximum = 40
            )
        )
        // Shows the stored radius; the same value was copied into alertRadius above.
        alertRadiusEdit.setText(ApplicationSettings.alertRadius.toString(), android.widget.TextView.BufferType.EDITABLE)
        alertRadiusEdit.setOnEditorActionListener { textView, id, keyEvent ->
            onAlertRadiusEditorAction(textView, id, keyEvent)
        }
        alertRadiusEdit.setOnFocusChangeListener { view, hasFocus ->
            onAlertRadiusFocusChange(this, view, hasFocus)
        }
        // Suppresses the text selection menu
        alertRadiusEdit.customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean = false

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false

            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean = false

            override fun onDestroyActionMode(mode: ActionMode?) {}
        }
        // Selects the whole radius on focus, so typing replaces it.
        alertRadiusEdit.setSelectAllOnFocus(true)

        activationSwitch = findViewById(R.id.activation_switch)
        favoriteOnlySwitch = findViewById(R.id.favorite_only_switch)

        // The initial states are set before the listeners are attached, so filling the screen does
        // not trigger a save.
        activationSwitch.isChecked = notification.isDisabled
        favoriteOnlySwitch.isChecked = !notification.favoritesOnly

        activationSwitch.setOnCheckedChangeListener { button, isChecked ->
            onActivationChanged(this, button, isChecked)
        }

        favoriteOnlySwitch.setOnCheckedChangeListener { button, isChecked ->
            onFavoriteOnlyChanged(this, button, isChecked)
        }

        addFuelTypeButton = findViewById(R.id.add_fuel_type_button)
        addFuelTypeButton.setOnClickListener { view ->
            onAddFuelTypeClick(this, view)
        }

        fuelPriceThresholdRecyclerView = findViewById(R.id.fuel_price_threshold_recycler_view)
        fuelPriceThresholdRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        fuelPriceThresholdRecyclerView.adapter = FuelPriceThresholdRecyclerAdapter(
            this,
            editingFuelPriceThresholds,
            object: FuelPriceThresholdRecyclerAdapter.Listener {
                // Each edit in the threshold list points the editing notification at the shared
                // list again and refreshes the add button and the save and undo buttons.
                override fun onChange() {
                    editingNotification.values = editingFuelPriceThresholds
                    updateAvailableFuelTypes()
                    updateButtonStates()
                }
            }
        )

        // Must come after addFuelTypeButton is assigned, since it sets that button's state.
        updateAvailableFuelTypes()

        // Taps are taken on the parent layouts, giving a larger touch area; the container handlers
        // check the button inside.
        val buttonLayout = undoButton.parent as ViewGroup
        buttonLayout.setOnClickListener { view ->
            onUndoContainerClick(this, view)
        }

        val rightButtonLayout = saveButton.parent as ViewGroup
        rightButtonLayout.setOnClickListener { view ->
            onSaveContainerClick(this, view)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only code 1000, the location request from onActivationChanged, is handled here.
        if (requestCode == 1000) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant updates the editing copy and the layout, then saves the enabled state.
                editingNotification.isDisabled = false
                configurationLayout.visibility = View.VISIBLE
                saveAndRun {}
            } else {
                // Denial puts the switch back in the disabled position.
                activationSwitch.isChecked = true
            }
        }
    }

    override fun onResume() {
        super.onResume()
        analytics.screen = Analytics.Screen.PRICE_ALERT
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and unregistered in onStop, so the keyboard manager is active only
        // while the activity is visible.
        keyboardManager.register()
    }

    override fun onStop() {
        super.onStop()
        keyboardManager.unregister()
    }

    companion object
}
