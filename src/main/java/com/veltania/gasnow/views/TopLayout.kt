/*
 * A top bar over the map that switches between three states: a search button, a position search
 * field with autocomplete suggestions, and an itinerary editor listing stops. The (Context,
 * AttributeSet) constructor inflates the layout and wires every click, focus and dropdown handler,
 * while the other two constructors do neither, which leaves the lateinit views unset. Picked
 * places and itinerary changes go out through Listener. selectedPlace and itineraryPlaces are the
 * shared state: the first decides which state the bar returns to and whether the error icon shows,
 * and the second is the stop list edited by PlaceRecyclerAdapter.
 */
package com.veltania.gasnow.views

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.BounceInterpolator
import android.view.animation.TranslateAnimation
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltania.adnow.AnalyticsSettings
import com.veltania.core.entities.AdMode
import com.veltania.core.entities.ApplicationType
import com.veltania.core.entities.AutoCompletePlace
import com.veltania.core.entities.IconType
import com.veltania.core.entities.MessageInfo
import com.veltania.core.utilities.CoreHelper
import com.veltania.core.views.AutoCompleteAdapter
import com.veltania.core.widgets.AutoCompleteWidget
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.activities.MapActivity
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.dpToPx
import com.veltania.gasnow.utilities.endEditing

class TopLayout : FrameLayout {

    /**
     * onSelectPosition receives null when the position is cleared, and onSelectItinerary receives
     * null when a running itinerary is stopped.
     */
    interface Listener {
        fun onSelectPosition(positionPlace: AutoCompletePlace?)
        fun onSelectItinerary(itineraryPlaces: List<AutoCompletePlace>?)
        fun onOptionsClick()
        fun onActivateLocationClick()
    }

    private lateinit var _searchButton: ImageButton
    /**
     * Set when a suggestion is picked. Cleared by the close button, or when focus leaves an empty
     * field. It is compared with the field text on focus loss and checked by hideItineraryLayout.
     */
    private var selectedPlace: AutoCompletePlace? = null
    private lateinit var _itineraryLayout: ViewGroup
    private lateinit var _positionLayout: ViewGroup
    /**
     * Stops of the itinerary, shared by reference with PlaceRecyclerAdapter; a null entry is a
     * stop not yet filled in. It is seeded only when empty, so stops persist between openings of
     * the editor.
     */
    private val itineraryPlaces: ArrayList<AutoCompletePlace?> = ArrayList()
    var listener: Listener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * The context is cast to MapActivity here and in several handlers, so this view only works
     * inside that activity.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.top_layout, this, true)
        val activity = context as MapActivity
        val analytics = activity.analytics

        // The current position label is passed as excludeTexts, so that label is kept apart from
        // the real suggestions.
        val adapter = AutoCompleteAdapter(context, R.layout.auto_complete_item, ApplicationType.GAS_NOW)
                .apply { excludeTexts = listOf(activity.resources.getString(R.string.current_position)) }

        _positionLayout = findViewById(R.id.position_layout)
        _searchButton = findViewById(R.id.search_button)
        val errorImage: ImageView = findViewById(R.id.error_image)
        val closeButton: ImageButton = findViewById(R.id.close_button)
        val positionAutoComplete: AutoCompleteWidget = findViewById(R.id.position_auto_complete)
        val itineraryButton: ImageButton = findViewById(R.id.itinerary_button)
        _itineraryLayout = findViewById(R.id.itinerary_layout)
        val backButton: ImageButton = findViewById(R.id.back_button)
        val itineraryRecyclerView: RecyclerView = findViewById(R.id.itinerary_recycler_view)
        val itineraryText: TextView = findViewById(R.id.itinerary_text)
        val optionsButton: Button = findViewById(R.id.options_button)
        val startStopButton: ImageButton = findViewById(R.id.start_stop_button)

        (optionsButton.parent as ViewGroup).setOnClickListener { listener?.onOptionsClick() }
        // Start stays disabled and half transparent until the adapter callback reports that the
        // stops allow it.
        startStopButton.isEnabled = false
        startStopButton.alpha = .5f
        itineraryRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        itineraryRecyclerView.adapter = PlaceRecyclerAdapter(context, itineraryRecyclerView, adapter, itineraryPlaces,
                { enabled: Boolean ->
                    startStopButton.isEnabled = enabled
                    startStopButton.alpha = if (enabled) 1f else .5f
                })

        // Restores the itinerary editor once a running itinerary is stopped
        val stopItinerary = {
            startStopButton.isSelected = false
            startStopButton.setImageResource(R.drawable.itinerary)
            startStopButton.isEnabled = true
            startStopButton.alpha = 1f
            optionsButton.visibility = View.VISIBLE
            (itineraryText.parent as ViewGroup).visibility = View.GONE
            itineraryRecyclerView.visibility = View.VISIBLE
            listener?.onSelectItinerary(null)
        }

        (backButton.parent as ViewGroup).setOnClickListener {
            if (startStopButton.isSelected) stopItinerary() else hideItineraryLayout()
        }
        (startStopButton.parent as ViewGroup).setOnClickListener {
            // The container still gets taps while the button is disabled, so the check is done
            // here.
            if (startStopButton.isEnabled) {
                if (!startStopButton.isSelected) {
                    // Empty slots are dropped before sending; for example [Current position, null,
                    // Paris] sends [Current position, Paris] and shows Paris as the destination.
                    val _itineraryPlaces = itineraryPlaces.filterNotNull()
                    startStopButton.isSelected = true
                    startStopButton.setImageResource(R.drawable.close)
                    optionsButton.visibility = View.GONE
                    itineraryText.text = _itineraryPlaces.last().text
                    (itineraryText.parent as ViewGroup).visibility = View.VISIBLE
                    itineraryRecyclerView.visibility = View.GONE
                    analytics.logEvent(Analytics.Event.SELECT_ITINERARY)
                    listener?.onSelectItinerary(_itineraryPlaces)
                } else {
                    // Tapping the close icon of a running itinerary both stops it and leaves the
                    // editor, unlike the back button, which only stops it.
                    stopItinerary()
                    hideItineraryLayout()
                }
            }
        }
        (_searchButton.parent as ViewGroup).setOnClickListener {
            // Search opens if a location is known, the app is premium, or the ad mode is not
            // defined; otherwise a message asks the user to turn location on.
            if ((context as MapActivity).locationManager.location != null ||
                    AnalyticsSettings.isPremiumVersion() ||
                    ApplicationSettings.configuration.applicationInfo?.adMode == AdMode.NOT_DEFINED) {

                analytics.logEvent(Analytics.Event.SEARCH)
                _searchButton.visibility = View.GONE
                // The bar is placed one view width to the right, then slides to 0 over 100 ms
                // while the close button fades in over 500 ms.
                _positionLayout.translationX = width.toFloat()
                _positionLayout.visibility = View.VISIBLE
                closeButton.alpha = 0f

                val valueAnimator = ObjectAnimator.ofFloat(_positionLayout, "translationX", 0f)
                valueAnimator.interpolator = AccelerateDecelerateInterpolator()
                valueAnimator.duration = 100
                valueAnimator.start()

                val valueAnimator2 = ObjectAnimator.ofFloat(closeButton, "alpha", 1f)
                valueAnimator2.duration = 500
                valueAnimator2.start()
            } else {
                MessageView(context).show(MessageInfo(IconType.INFORMATION, R.string.information, R.string.location_required, arrayOf(R.string.activate, R.string.cancel), true)) {
                    // Index 0 is the activate button; cancel does nothing.
                    if (it == 0) {
                        listener?.onActivateLocationClick()
                    }
                }
            }
        }
        // Reverses the opening animation: the bar slides back out by the view width, the search
        // button fades in, and the position is cleared and reported as null.
        closeButton.setOnClickListener {
            _searchButton.alpha = 0f
            _searchButton.visibility = View.VISIBLE

            val valueAnimator = ObjectAnimator.ofFloat(_positionLayout, "translationX", width.toFloat())
            valueAnimator.interpolator = AccelerateDecelerateInterpolator()
            valueAnimator.duration = 100
            valueAnimator.start()

            val valueAnimator2 = ObjectAnimator.ofFloat(_searchButton, "alpha", 1f)
            valueAnimator2.duration = 500
            valueAnimator2.start()

            selectedPlace = null
            positionAutoComplete.setText(null)
            positionAutoComplete.endEditing()
            errorImage.visibility = View.GONE
            itineraryButton.visibility = View.GONE
            listener?.onSelectPosition(null)
        }
        positionAutoComplete.setAdapter(adapter)
        positionAutoComplete.dropDownVerticalOffset = context.dpToPx(8)
        // A picked suggestion becomes selectedPlace and reveals the itinerary button with a bounce
        // dropping from 50 px above.
        positionAutoComplete.setOnItemClickListener { parent, _, position, _ ->
            val place = parent.getItemAtPosition(position) as AutoCompletePlace
            selectedPlace = place
            analytics.logEvent(Analytics.Event.SELECT_POSITION)
            listener?.onSelectPosition(selectedPlace)
            itineraryButton.visibility = View.VISIBLE
            val objectAnimator = ObjectAnimator.ofFloat(itineraryButton, "translationY", -50f, 0f)
            objectAnimator.duration = 400
            objectAnimator.interpolator = BounceInterpolator()
            objectAnimator.start()
            positionAutoComplete.setSelection(0)
            positionAutoComplete.endEditing()
            // The picked place is also added to the suggestion adapter.
            adapter.add(place)
        }
        // Tapping an empty field opens the suggestion list without any typing.
        positionAutoComplete.setOnClickListener {
            if (positionAutoComplete.textString.isNullOrEmpty()) {
                positionAutoComplete.setText("")
                positionAutoComplete.showDropDown()
            }
        }
        // On focus loss the text is checked: an empty field clears the position, text equal to
        // selectedPlace's text is valid, and any other text shows the error icon because it was
        // typed and not picked.
        positionAutoComplete.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                if (positionAutoComplete.textString.isNullOrEmpty()) {
                    selectedPlace = null
                    errorImage.visibility = View.GONE
                    listener?.onSelectPosition(null)
                } else if (selectedPlace != null && positionAutoComplete.textString == selectedPlace!!.text) {
                    errorImage.visibility = View.GONE
                } else {
                    errorImage.visibility = View.VISIBLE
                }
            } else {
                errorImage.visibility = View.GONE
                if (positionAutoComplete.textString.isNullOrEmpty()) {
                    positionAutoComplete.setText("")
                    // The dropdown is not shown while the activity is finishing.
                    if (!(context as MapActivity).isFinishing) {
                        positionAutoComplete.showDropDown()
                    }
                }
            }
        }
        positionAutoComplete.setOnDismissListener {
            // Editing ends on dismissal only once more than two characters are typed, e.g. "abc"
            // ends editing but "ab" keeps the keyboard up.
            if (positionAutoComplete.textString.length > 2) {
                positionAutoComplete.endEditing()
            }
        }
        positionAutoComplete.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                positionAutoComplete.endEditing()
            }
            // Returning false lets the default handling of the editor action continue.
            false
        }
        positionAutoComplete.setSelectAllOnFocus(true)
        // The editor opens only when the container is visible, which happens after a place is
        // picked.
        itineraryButton.parent.let { it as ViewGroup }.setOnClickListener {
            if (it.visibility == View.VISIBLE) {
                showItineraryLayout()
            }
        }
    }

    var isItineraryMode: Boolean = false
        set(value) {
            field = value
            if (value) {
                showItineraryLayout()
            } else {
                _positionLayout.visibility = View.VISIBLE
                _itineraryLayout.visibility = View.GONE
            }
        }

    private fun showItineraryLayout() {
        // On first use two stops are seeded: the current position (or an empty stop if no location
        // is known) and an empty destination, e.g. [Current position, null].
        if (itineraryPlaces.isEmpty()) {
            if ((context as MapActivity).locationManager.location != null) {
                val place = AutoCompletePlace()
                place.text = CoreHelper.getString(R.string.current_position)
                itineraryPlaces.add(place)
            } else {
                itineraryPlaces.add(null)
            }
            itineraryPlaces.add(null)
        }
        _searchButton.visibility = View.GONE
        _positionLayout.visibility = View.GONE
        _itineraryLayout.visibility = View.VISIBLE

        // The editor slides in from one parent width to the right over 100 ms.
        val translateAnimation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f)
        translateAnimation.duration = 100
        translateAnimation.interpolator = AccelerateDecelerateInterpolator()
        _itineraryLayout.startAnimation(translateAnimation)
    }

    private fun hideItineraryLayout() {
        _itineraryLayout.visibility = View.GONE

        // The position bar, if a place is selected, slides in from one parent width to the left.
        // Otherwise the search button fades back in.
        if (selectedPlace != null) {
            _positionLayout.visibility = View.VISIBLE
            val translateAnimation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f)
            translateAnimation.duration = 100
            translateAnimation.interpolator = AccelerateDecelerateInterpolator()
            _positionLayout.startAnimation(translateAnimation)
        } else {
            _searchButton.alpha = 0f
            _searchButton.visibility = View.VISIBLE
            val valueAnimator2 = ObjectAnimator.ofFloat(_searchButton, "alpha", 1f)
            valueAnimator2.duration = 500
            valueAnimator2.start()
        }
    }
}
