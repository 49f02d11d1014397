/*
 * Runs a four-step onboarding wizard that edits one vehicle: its type, name, fuel types and tank
 * capacity in litres. `showStep` is the single place that switches steps. It slides in the step's
 * panel, hides the previous one, widens the progress bar and moves the step icon, and
 * `currentStep` records which step is showing. The confirm, back and step-icon handlers all move
 * between steps through it. Tank capacity is kept in step between a text field and a horizontal
 * slider through `vehicle.tankLiters`, and `updateTankSelection` re-centres the slider whenever
 * that value or the screen width changes. Every exit path writes `vehicles` back to
 * `ApplicationSettings` before finishing.
 */
package com.veltania.gasnow.activities

import android.content.res.Configuration
import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.veltania.core.utilities.CoreHelper
import com.veltania.core.utilities.MinMaxInputFilter
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.entities.Vehicle
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.SoftKeyboardManager
import com.veltania.gasnow.utilities.Utilities
import com.veltania.gasnow.utilities.endEditing
import com.veltania.gasnow.utilities.getActivity
import com.veltania.gasnow.views.EndOffsetItemDecoration
import com.veltania.gasnow.views.FuelTypeAdapterMode
import com.veltania.gasnow.views.FuelTypeRecyclerAdapter
import com.veltania.gasnow.views.SliderLayoutManager
import com.veltania.gasnow.views.SliderRecyclerAdapter
import com.veltania.gasnow.views.VehicleTypeRecyclerAdapter
import com.veltania.gasnow.views.WaitView

class WelcomeEditActivity : AppCompatActivity() {
    /**
     * Read once in onCreate and assigned back to ApplicationSettings.vehicles on each exit path in
     * this class: back at the first step, confirm at the last step, and skip.
     */
    private lateinit var vehicles: List<Vehicle>
    private lateinit var analytics : Analytics

    // Views
    private lateinit var stepLayout: ConstraintLayout
    private lateinit var space1: View
    private lateinit var space2: View
    private lateinit var space3: View
    private lateinit var space4: View
    private lateinit var step1Image: ImageView
    private lateinit var step2Image: ImageView
    private lateinit var step3Image: ImageView
    private lateinit var stepImage: ImageView
    private lateinit var indicatorLayout: ConstraintLayout
    private lateinit var progressIndicator: View
    private lateinit var bottomLayout: ConstraintLayout
    private lateinit var confirmButton: Button
    private lateinit var skipButton: Button

    /**
     * Per-step lookup tables indexed by step number. stepImages has three entries (icons for steps
     * 0 to 2), while spaces, imageIds and viewGroups each have four, one per step 0 to 3.
     */
    private lateinit var stepImages: Array<ImageView>
    private lateinit var spaces: Array<View>
    private lateinit var imageIds: Array<Int>
    private lateinit var viewGroups: Array<ViewGroup>

    // Tank Capacity
    private lateinit var tankIndicator: View
    private lateinit var tankRecyclerView: RecyclerView

    // Vehicle Properties
    private var currentStep = 0
    private lateinit var vehicle: Vehicle

    // Tank Options (5-995 with increment of 5)
    private val tankOptions = (1..199).map { (it * 5).toString() }

    // Internal
    private val softKeyboardManager = SoftKeyboardManager(this)

    companion object {
    }

    /**
     * Does nothing unless the orientation differs from the last one applied. Because
     * lastOrientation starts at -1, the first call from onCreate always applies a layout. Portrait
     * stacks the skip button under confirm. Landscape places skip and confirm side by side in a
     * packed horizontal chain, with a bottom margin on confirm.
     */
    private fun updateLayoutForOrientation() {
        val orientation = resources.configuration.orientation
        if(orientation != lastOrientation) {
            lastOrientation = orientation
            val constraintSet = ConstraintSet().apply {
                clone(bottomLayout)
            }

            // Full screen is turned on only in landscape and turned off again in portrait.
            CoreHelper.setFullScreen(this.getActivity(), orientation == Configuration.ORIENTATION_LANDSCAPE)

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                constraintSet.apply {
                    connect(skipButton.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                    connect(skipButton.id, ConstraintSet.TOP, confirmButton.id, ConstraintSet.BOTTOM)
                    connect(skipButton.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                    connect(confirmButton.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                    connect(confirmButton.id, ConstraintSet.BOTTOM, skipButton.id, ConstraintSet.TOP, 0)
                }
            } else {
                constraintSet.apply {
                    connect(skipButton.id, ConstraintSet.END, confirmButton.id, ConstraintSet.START)
                    connect(skipButton.id, ConstraintSet.TOP, confirmButton.id, ConstraintSet.TOP)
                    connect(skipButton.id, ConstraintSet.BOTTOM, confirmButton.id, ConstraintSet.BOTTOM)
                    setHorizontalChainStyle(skipButton.id, ConstraintSet.CHAIN_PACKED)
                    connect(confirmButton.id, ConstraintSet.START, skipButton.id, ConstraintSet.END)
                    connect(confirmButton.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, resources.getDimension(R.dimen.margin).toInt())
                    setHorizontalChainStyle(confirmButton.id, ConstraintSet.CHAIN_PACKED)
                }
            }

            constraintSet.applyTo(bottomLayout)
            // Screen width changes with orientation, so the slider's side padding must be
            // recomputed and the selection re-centred.
            updateTankSelection(true)
        }
    }

    /**
     * When layout is true, both sides get padding of half the screen width minus the margin, so
     * the first and last options can reach the centre. For example, a width of 1080 px and a
     * margin of 16 px gives 524 px of padding. The selected index comes from matching
     * vehicle.tankLiters against tankOptions: 50 gives index 9.
     */
    private fun updateTankSelection(layout: Boolean) {
        val screenWidth = resources.displayMetrics.widthPixels
        if(layout) {
            val padding = screenWidth / 2 - resources.getDimension(R.dimen.margin).toInt()
            tankRecyclerView.setPadding(padding, 0, padding, 0)
        }

        val selectedPosition = tankOptions.indexOf(vehicle.tankLiters.toString())
        if (selectedPosition >= 0) {
            val layoutManager = tankRecyclerView.layoutManager as SliderLayoutManager
            val selectedView = layoutManager.findViewByPosition(selectedPosition)
            // An item that is not yet laid out cannot be smooth-scrolled to. A fresh layout may
            // also still move views. In both cases the slider jumps to the item first, then
            // centres it once views have settled.
            if(selectedView == null || layout) {
                // Jump to the selected item
                tankRecyclerView.scrollToPosition(selectedPosition)
                // After a short delay, ensure it's properly centered (in case of layout changes)
                tankRecyclerView.postDelayed({
                    scrollToPositionCentered(layoutManager, selectedPosition)
                }, 250)
            } else {
                // Center the selected item with animation
                layoutManager.scrollTo(selectedView)
            }
            tankIndicator.visibility = View.VISIBLE
        } else {
            tankIndicator.visibility = View.INVISIBLE
        }

        // The slider and its indicator are shown or hidden together. Both disappear when the
        // current capacity is not one of the options.
        tankRecyclerView.visibility = tankIndicator.visibility
    }

    /**
     * -1 matches no Configuration orientation constant, so the first orientation check always
     * counts as a change.
     */
    private var lastOrientation: Int = -1

    /**
     * Maps the step to the screen reported to analytics. Any step outside 0 to 3 falls back to the
     * vehicle-type screen.
     */
    private val currentScreen: Analytics.Screen
        get() = when (currentStep) {
            0 -> Analytics.Screen.WELCOME_VEHICLE_TYPE
            1 -> Analytics.Screen.WELCOME_VEHICLE_NAME
            2 -> Analytics.Screen.WELCOME_FUEL_TYPE
            3 -> Analytics.Screen.WELCOME_TANK_CAPACITY
            else -> Analytics.Screen.WELCOME_VEHICLE_TYPE
        }

    /**
     * The slide direction is chosen before currentStep is updated. A later step slides in from the
     * left (start x = -1 parent width), and an earlier or the same step slides in from the right.
     * If step equals currentStep, the panel animates again but nothing is hidden.
     */
    private fun showStep(step : Int) {

        // Animate View Transitions
        val viewGroup = viewGroups[step]
        viewGroup.visibility = View.VISIBLE
        viewGroup.bringToFront()
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, if(step > currentStep) -1f else 1f,
            Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 0f
        )
        animation.duration = 100
        animation.interpolator = AccelerateDecelerateInterpolator()
        viewGroup.startAnimation(animation)

        // If we've switched views, hide the old one
        if(step != currentStep) {
            viewGroups[currentStep].visibility = View.GONE
            currentStep = step
        }

        // Show the previous indicator image
        if(step > 0) {
            // The icon for the step just completed appears at once. The others are adjusted only
            // when the icon transition ends.
            stepImages[step-1].visibility = View.VISIBLE
        }

        // Prepare animations
        val space = spaces[step]
        stepImage.setImageResource(imageIds[step])
        TransitionManager.beginDelayedTransition(indicatorLayout)

        // Update Constraint
        ConstraintSet().apply {
            clone(indicatorLayout)
            // The progress bar grows by a quarter per step: step 0 is 0.25 of the width and step 3
            // is 1.0.
            constrainPercentWidth(progressIndicator.id, 0.25f + step * 0.25f)
            applyTo(indicatorLayout)
        }

        // After animation complete
        val transition: TransitionSet = AutoTransition()
        transition.addListener(object : Transition.TransitionListener {
            override fun onTransitionStart(arg0: Transition) {}
            override fun onTransitionResume(arg0: Transition) {}
            override fun onTransitionPause(arg0: Transition) {}
            // Icons before the new step stay visible and icons after it are removed. The icon
            // whose index equals the step is left unchanged. At step 3 all three icons are before
            // it, so all are shown.
            override fun onTransitionEnd(arg0: Transition) {
                // On End, Hide/Show step icons
                for((i, imageView) in stepImages.withIndex()) {
                    if(i < step) {
                        imageView.visibility = View.VISIBLE
                    } else if(i > step) {
                        imageView.visibility = View.GONE
                    }
                }
            }

            override fun onTransitionCancel(arg0: Transition) {}
        })

        // Animate icon transition
        TransitionManager.beginDelayedTransition(stepLayout, transition)
        ConstraintSet().apply {
            clone(stepLayout)
            // Constraining both edges of the moving icon to the spacer's end edge centres the icon
            // on that edge. The change is animated by the delayed transition started just above.
            connect(stepImage.id, ConstraintSet.START, space.id, ConstraintSet.END)
            connect(stepImage.id, ConstraintSet.END, space.id, ConstraintSet.END)
            applyTo(stepLayout)
        }

        // Analytics
        analytics.setScreen(currentScreen)
    }

    /**
     * Steps back one at a time. Only at the first step does it save the vehicle list and close,
     * with a rightward slide.
     */
    override fun onBackPressed() {
        if (currentStep > 0) {
            showStep(currentStep - 1)
        } else {
            // Exit Activity
            ApplicationSettings.vehicles = vehicles
            finish()
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
    }

    /**
     * Orientation is the only configuration change handled here. Other changes pass through,
     * because updateLayoutForOrientation ignores calls where orientation is unchanged.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLayoutForOrientation()
    }

    /**
     * Order matters here. vehicle must be loaded before any adapter or updateTankSelection reads
     * it. The tank slider needs its SliderLayoutManager set before updateTankSelection(true),
     * which casts to that type.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.welcome_edit_activity)

        analytics = Analytics(this, Analytics.Screen.WELCOME_VEHICLE_TYPE)
        vehicle = ApplicationSettings.vehicle
        vehicles = ApplicationSettings.vehicles

        // Initialize views
        stepLayout = findViewById(R.id.step_layout)
        space1 = findViewById(R.id.space1)
        space2 = findViewById(R.id.space2)
        space3 = findViewById(R.id.space3)
        space4 = findViewById(R.id.space4)
        step1Image = findViewById(R.id.step1_image)
        step2Image = findViewById(R.id.step2_image)
        step3Image = findViewById(R.id.step3_image)
        stepImage = findViewById(R.id.step_image)
        indicatorLayout = findViewById(R.id.indicator_layout)
        progressIndicator = findViewById(R.id.progress_indicator)
        bottomLayout = findViewById(R.id.bottom_layout)
        confirmButton = findViewById(R.id.confirm_button)
        skipButton = findViewById(R.id.skip_button)
        skipButton.paintFlags = skipButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        stepImages = arrayOf(
            step1Image,
            step2Image,
            step3Image
        )

        spaces = arrayOf(
            space1,
            space2,
            space3,
            space4
        )

        imageIds = arrayOf(
            R.drawable.onboarding_pin_car_on,
            R.drawable.onboarding_pin_edit_on,
            R.drawable.onboarding_pin_gas_station_on,
            R.drawable.onboarding_pin_tank_capacity_on
        )

        // Initialize Views
        val typeLayout = findViewById<ViewGroup>(R.id.type_layout)
        val nameLayout = findViewById<ViewGroup>(R.id.name_layout)
        val fuelTypeLayout = findViewById<ViewGroup>(R.id.fuel_type_layout)
        val tankLayout = findViewById<ViewGroup>(R.id.tank_layout)

        val vehicleTypeRecyclerView = findViewById<RecyclerView>(R.id.vehicle_type_recycler_view)
        val nameEdit = findViewById<EditText>(R.id.name_edit)
        val fuelTypeRecyclerView = findViewById<RecyclerView>(R.id.fuel_type_recycler_view)
        tankIndicator = findViewById(R.id.tank_indicator)
        tankRecyclerView = findViewById(R.id.tank_recycler_view)
        val tankEdit = findViewById<EditText>(R.id.tank_edit)

        viewGroups = arrayOf(
            typeLayout,
            nameLayout,
            fuelTypeLayout,
            tankLayout
        )

        // Click listeners
        for (imageView in stepImages) {
            imageView.setOnClickListener { onStepImageClick (it) }
        }
        confirmButton.setOnClickListener { onConfirmClick (it) }
        skipButton.setOnClickListener { onSkipClick (it) }

        // Initialize RecyclerView for Vehicle Type
        vehicleTypeRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val endOffset = resources.getDimension(R.dimen.extra_small_item).toInt()
        vehicleTypeRecyclerView.addItemDecoration(EndOffsetItemDecoration(endOffset))
        // Picking a type updates the vehicle at once. It also changes the name field's placeholder
        // to that type's label, so an empty name shows the type name.
        val vehicleTypeAdapter = VehicleTypeRecyclerAdapter(this, Utilities.vehicleTypes, vehicle.type) { vehicleType ->
            vehicle.type = vehicleType
            nameEdit.hint = resources.getString(vehicleType.toStringId())
        }
        vehicleTypeRecyclerView.adapter = vehicleTypeAdapter

        // Update Name placeholder
        nameEdit.hint = resources.getString(vehicle.type.toStringId())

        // Initialize RecyclerView for FuelTypes
        fuelTypeRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val fuelTypeOffset = resources.getDimension(R.dimen.extra_small_item).toInt()
        fuelTypeRecyclerView.addItemDecoration(EndOffsetItemDecoration(fuelTypeOffset))
        // Fuel types are reset to E10 every time this screen is created. The same list object is
        // given to the vehicle and to the adapter.
        val activeFuelTypes = mutableListOf(FuelType.E10)
        vehicle.fuelTypes = activeFuelTypes
        val fuelTypeAdapter = FuelTypeRecyclerAdapter(this, FuelTypeAdapterMode.SELECTION_LIST, Utilities.fuelTypes.toList(), activeFuelTypes)
        fuelTypeRecyclerView.adapter = fuelTypeAdapter

        // Tank Capacity setup
        val layoutManager = SliderLayoutManager(this)
        // Fires when the slider settles on an item. Comparing the text first avoids setText calls
        // that would only repeat the current value.
        layoutManager.callback = object : SliderLayoutManager.OnItemSelectedListener {
            override fun onItemSelected(layoutPosition: Int) {
                val tankValue = tankOptions[layoutPosition]
                if(tankEdit.text.toString() != tankValue) {
                    tankEdit.setText(tankValue)
                    tankEdit.selectAll()
                }
            }
        }
        tankRecyclerView.layoutManager = layoutManager

        // A tapped option updates the field when its value differs, then scrolls that item to the
        // centre.
        tankRecyclerView.adapter = SliderRecyclerAdapter(tankOptions) { view ->
            val position = tankRecyclerView.getChildLayoutPosition(view)
            val tankValue = tankOptions[position]
            if(tankEdit.text.toString() != tankValue) {
                tankEdit.setText(tankValue)
                tankEdit.selectAll()
            }
            (tankRecyclerView.layoutManager as SliderLayoutManager).scrollTo(view)
        }

        // This first call applies the side padding and positions the slider on the saved capacity,
        // or hides it if the capacity is not in the list.
        updateTankSelection(true)

        // Update Tank Capacity
        tankEdit.setText(vehicle.tankLiters.toString())

        // Listeners
        val actionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = true
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false
            override fun onDestroyActionMode(mode: ActionMode) {}
        }

        // Search, Done, or an Enter key-down all end editing unless Shift is held. Ending editing
        // moves focus away, so the focus listener below commits the value. Returning false lets
        // other handlers still see the action.
        val editorActionListener = TextView.OnEditorActionListener { view, action, event ->
                if (action == EditorInfo.IME_ACTION_SEARCH || action == EditorInfo.IME_ACTION_DONE || (event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (event == null || !event.isShiftPressed) {
                        // the user is done typing.
                        (view as EditText).endEditing()
                    }
                }
                false // pass on to other listeners.
            }

        // Values are committed only when a field loses focus. The name is stored as typed, even
        // when empty. Tank text that does not parse as an unsigned number, including empty text,
        // becomes Vehicle.DEFAULT_TANK_LITERS.
        val focusListener = View.OnFocusChangeListener { view, hasFocus ->
            if(!hasFocus) {
                val targetView = view as EditText
                if(targetView == nameEdit) {
                    vehicle.name = targetView.getText().toString()
                } else if(targetView == tankEdit) {
                    vehicle.tankLiters = targetView.getText().toString().toUIntOrNull() ?: Vehicle.DEFAULT_TANK_LITERS.toUInt()
                }
            }
        }

        nameEdit.onFocusChangeListener = focusListener
        nameEdit.setOnEditorActionListener(editorActionListener)

        tankEdit.onFocusChangeListener = focusListener
        tankEdit.customSelectionActionModeCallback = actionModeCallback
        tankEdit.filters = arrayOf(MinMaxInputFilter(1, 999))
        tankEdit.setOnEditorActionListener(editorActionListener)
        tankEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Empty or non-numeric text becomes 0u, which fails the 1 to 999 check and leaves
                // the vehicle unchanged. Typing 45 stores 45 and centres index 8. Typing 42 stores
                // 42 and hides the slider. Skipping equal values stops the slider's own setText
                // from scrolling it again.
                val newTankLiters = s?.toString()?.toUIntOrNull() ?: 0u
                if(newTankLiters in 1u..999u && vehicle.tankLiters != newTankLiters) {
                    vehicle.tankLiters = newTankLiters
                    updateTankSelection(false)
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Configure layout for orientation
        updateLayoutForOrientation()
    }

    override fun onResume() {
        super.onResume()
        // Reports the current step's screen again each time the activity returns to the
        // foreground.
        analytics.setScreen(currentScreen)
    }

    override fun onStart() {
        super.onStart()
        softKeyboardManager.register()
    }

    override fun onStop() {
        super.onStop()
        softKeyboardManager.unregister()
    }

    private fun onStepImageClick (view: View) {
        // Each icon's index is its step number, so tapping icon i returns to step i. Only steps 0
        // to 2 have icons.
        showStep(stepImages.indexOfFirst { it == view })
    }

    /**
     * Before advancing, a focused text field is made to end editing so its focus listener saves
     * the value. showStep then increments currentStep. Reaching step 3 refreshes the tank slider,
     * because it may not have been centred while hidden. At step 3, confirm saves the list and
     * finishes with WELCOME_RESULT_CODE, showing a loading overlay during the fade.
     */
    private fun onConfirmClick (view: View) {
        if(currentStep < 3) {
            // End editing
            val currentEdit = currentFocus
            if (currentEdit != null && currentEdit is EditText && currentEdit.hasFocus()) {
                currentEdit.endEditing()
            }

            showStep(currentStep + 1)

            // Refresh the tank selection once its step is shown
            if(currentStep == 3) {
                updateTankSelection(false)
            }
        } else {
            // Finish
            ApplicationSettings.vehicles = vehicles
            setResult(Consts.WELCOME_RESULT_CODE)
            WaitView(findViewById<ViewGroup>(R.id.view_layout), false).loading = true
            finish()
            overridePendingTransition (R.anim.fade_out, R.anim.fade_in)
        }
    }

    /**
     * Logs the skip, then leaves with the same result code and saved list as finishing normally,
     * but without the loading overlay.
     */
    private fun onSkipClick (view: View) {
        analytics.logEvent(Analytics.Event.SKIP_WELCOME)
        ApplicationSettings.vehicles = vehicles
        setResult(Consts.WELCOME_RESULT_CODE)
        finish()
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in)
    }

    /**
     * Called after a delay, when the item may still not be laid out. In that case it does nothing
     * and the earlier scrollToPosition jump stands.
     */
    private fun scrollToPositionCentered(layoutManager: SliderLayoutManager, position: Int) {
        val selectedView = layoutManager.findViewByPosition(position)
        if(selectedView != null) {
            layoutManager.scrollTo(selectedView)
        }
    }
}
