/*
 * Shows an itinerary options panel with a search radius field and three avoid switches, writing
 * each change into ApplicationSettings and logging switch changes to analytics. The panel content
 * is padded by the full view height inside ScrollViewEx, so scrolling up to peekHeight reveals it
 * and scrolling back to 0 collapses it. show and hide toggle the fragment with
 * commitAllowingStateLoss and the container visibility, and the hidden flag guards both.
 * pendingCollapse links a requested smooth scroll to the top with the hide that onScroll performs
 * once scrollY reaches 0.
 */
package com.veltania.gasnow.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.view.ActionMode
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentManager
import com.veltania.core.utilities.CoreHelper
import com.veltania.core.utilities.MinMaxInputFilter
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.activities.MapActivity
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.endEditing
import com.veltania.gasnow.utilities.getViewHeight
import com.veltania.gasnow.views.GripLayout
import com.veltania.gasnow.views.ScrollViewEx
import com.veltania.gasnow.widgets.SwitchWidget
import kotlin.math.min

class OptionsFragment : Fragment() {
    private lateinit var _scrollView: ScrollViewEx
    private lateinit var _contentLayout: FrameLayout
    private lateinit var _gripLayout : GripLayout

    /**
     * Set when a smooth scroll to the top has been started in order to collapse; onScroll hides
     * once scrollY hits 0, and only show clears it.
     */
    private var pendingCollapse: Boolean = false
    /**
     * Resting scroll offset of the shown panel; it stays 0 until updatePeekHeight runs after the
     * first layout, so an earlier show scrolls to 0.
     */
    private var peekHeight: Int = 0
    /**
     * Starts true, so the first show call goes ahead.
     */
    private var hidden: Boolean = true

    /**
     * Does nothing when already hidden or when the manager state is saved; in the second case
     * hidden stays false, so a later call can try again.
     */
    fun hide() {
        if (hidden) {
            return
        }

        val fragmentManager: FragmentManager = parentFragmentManager

        if (fragmentManager.isStateSaved) {
            return
        }

        val activity = activity as MapActivity

        activity.analytics.setScreen(Analytics.Screen.DEFAULT)

        fragmentManager.beginTransaction()
            .hide(this)
            .commitAllowingStateLoss()

        (view?.parent as? FragmentContainerView)?.visibility = View.GONE

        hidden = true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val fragmentView: View = inflater.inflate(R.layout.options_fragment, container, false)

        val analytics: Analytics? = activity?.let { (it as MapActivity).analytics }

        analytics?.setScreen(Analytics.Screen.ITINERARY_OPTIONS)

        // Casting a null context to the non-null type throws, so creation fails here if no context
        // is attached.
        context as Context

        _gripLayout = fragmentView.findViewById(R.id.grip_layout)
        _gripLayout.startColor = CoreHelper.getColor(resources, R.color.secondary_background_color)
        // Equal start and end colors give the grip a flat fill.
        _gripLayout.endColor = _gripLayout.startColor

        val itineraryRadiusEdit: EditText = fragmentView.findViewById(R.id.itinerary_radius_edit)

        itineraryRadiusEdit.filters = arrayOf<InputFilter>(MinMaxInputFilter(1, 9999))

        itineraryRadiusEdit.setText(ApplicationSettings.itineraryRadius.toString(), TextView.BufferType.EDITABLE)
        itineraryRadiusEdit.setOnEditorActionListener { textView, actionId, event -> handleEditorAction(textView, actionId, event) }
        itineraryRadiusEdit.setOnFocusChangeListener { v, hasFocus ->
            onRadiusFocusChanged(itineraryRadiusEdit, v, hasFocus)
        }
        // Returning false from onCreateActionMode stops the selection action mode, so no copy or
        // paste menu appears for this field.
        itineraryRadiusEdit.customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false

            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = false

            override fun onDestroyActionMode(mode: ActionMode?) {
            }

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false
        }
        // Selecting the whole value on focus makes typing replace it.
        itineraryRadiusEdit.setSelectAllOnFocus(true)

        // Each switch shows the inverse of its avoid setting: checked means the road type is
        // allowed, so avoidHighways true shows the highway switch off.
        val viewIds = intArrayOf(R.id.avoid_highways_switch, R.id.avoid_toll_roads_switch, R.id.avoid_ferries_switch)

        for (viewId in viewIds) {
            val switchWidget = fragmentView.findViewById<SwitchWidget>(viewId)

            when (viewId) {
                R.id.avoid_highways_switch -> switchWidget.isChecked = !ApplicationSettings.avoidHighways
                R.id.avoid_toll_roads_switch -> switchWidget.isChecked = !ApplicationSettings.avoidTollRoads
                R.id.avoid_ferries_switch -> switchWidget.isChecked = !ApplicationSettings.avoidFerries
            }

            // Attached after isChecked is set, so the initial state triggers no logging or
            // settings write.
            switchWidget.setOnCheckedChangeListener { buttonView, isChecked ->
                onAvoidSwitchChanged(analytics, buttonView, isChecked)
            }
        }

        _scrollView = fragmentView.findViewById(R.id.scroll_view)

        _contentLayout = fragmentView.findViewById(R.id.content_layout)

        val contentLayout = _contentLayout

        // Waits for a layout with non-zero size, then removes itself so updatePeekHeight runs
        // once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (contentLayout.measuredWidth > 0 && contentLayout.measuredHeight > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    updatePeekHeight()
                }
            }
        })

        _scrollView.onScrollListener = (object : ScrollViewEx.OnScrollListener {
            override fun onScroll(y: Int) {
                val scrollY = _scrollView.scrollY

                if (pendingCollapse && scrollY == 0) {
                    hide()
                }
            }
            // Acts only on downward scroll ends: at 0 it hides at once, and below peekHeight it
            // animates to 0 and leaves the hide to onScroll. With peekHeight 400, a stop at 250
            // collapses, while a stop at 500 stays.
            override fun onEndScroll(direction: Int, deltaY: Int) {
                val scrollY = _scrollView.scrollY

                if (direction == ScrollViewEx.DIRECTION_DOWN) {
                    if (scrollY == 0) {
                        hide()
                    } else if (scrollY < peekHeight) {
                        pendingCollapse = true

                        _scrollView.post {
                            _scrollView.smoothScrollTo(0, 0)
                        }
                    }
                }
            }
        })

        // A touch above the visible content collapses the panel.
        _scrollView.setOnTouchListener { v, event ->
            val touchY = event.y
            val scrollY = _scrollView.scrollY

            // The content top appears at viewHeight minus scrollY on screen, so this exceeds
            // scrollY exactly for touches above it. With viewHeight 2000 and scrollY 400, a touch
            // at 1500 gives 500, which is more than 400, so the panel collapses and the event is
            // consumed.
            val miniblockY = context.getViewHeight() - touchY

            if (miniblockY > scrollY) {
                pendingCollapse = true

                _scrollView.post {
                    _scrollView.smoothScrollTo(0, 0)
                }

                true
            } else {
                false
            }
        }

        return fragmentView
    }

    /**
     * Returns early when already shown or when the manager state is saved; in the second case
     * hidden stays true, but the container has already been made visible.
     */
    fun show() {
        if (!hidden) {
            return
        }

        (view?.parent as? FragmentContainerView)?.visibility = View.VISIBLE

        val fragmentManager: FragmentManager = parentFragmentManager

        if (fragmentManager.isStateSaved) {
            return
        }

        fragmentManager.beginTransaction()
            .show(this)
            .commitAllowingStateLoss()

        hidden = false

        // Clears any earlier collapse request, so reaching scroll 0 later does not hide the panel
        // by mistake.
        pendingCollapse = false

        // Posted so the scroll runs after the pending transaction and layout.
        _scrollView.post {
            _scrollView.smoothScrollTo(0, peekHeight)
        }
    }

    /**
     * Pads the content by the whole view height so it starts just below the visible area.
     * peekHeight is the smaller of 80% of that height and the grip height: with 2000 and a grip of
     * 300, it is min(1600, 300) = 300. Does nothing when no context is attached.
     */
    private fun updatePeekHeight() {
        context?.let {
            _contentLayout.setPadding(0, it.getViewHeight(), 0, 0)

            val peekHeight = (it.getViewHeight() * 0.8).toInt()
            this.peekHeight = min(peekHeight, _gripLayout.height)

            _scrollView.post {
                _scrollView.smoothScrollTo(0, this.peekHeight)
            }
        }
    }

    companion object {
        private val TAG = OptionsFragment::class.java.simpleName

        /**
         * Search, done, or an Enter key-down ends editing unless Shift is held. Every path returns
         * false, so the default editor handling still runs.
         */
        private fun handleEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                event?.action == KeyEvent.ACTION_DOWN &&
                event.keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event == null || !event.isShiftPressed) {
                    // the user is done typing.
                    (textView as EditText).endEditing()
                }

                return false
            } else {
                return false
            }
        }

        private fun onRadiusFocusChanged(itineraryRadiusEdit: EditText, v: View?, hasFocus: Boolean) {
            if (!hasFocus) {
                val text = (v as EditText).text

                // Empty or non-numeric text falls back to 1500, and the field is rewritten to
                // match; v and itineraryRadiusEdit are the same view here.
                var itineraryRadius = text.toString().toIntOrNull() ?: 1500

                itineraryRadiusEdit.setText(itineraryRadius.toString(), TextView.BufferType.EDITABLE)

                ApplicationSettings.itineraryRadius = itineraryRadius
            }
        }

        private fun onAvoidSwitchChanged(analytics: Analytics?, buttonView: CompoundButton, isChecked: Boolean) {
            // The logged value follows the avoid setting, not the switch: unchecking the highway
            // switch logs ON and sets avoidHighways to true.
            val value = if (!isChecked) Analytics.Value.ON else Analytics.Value.OFF

            when (buttonView.id) {
                R.id.avoid_highways_switch -> {
                    analytics?.logEvent(Analytics.Event.AVOID_HIGHWAYS, value)

                    ApplicationSettings.avoidHighways = !isChecked
                }
                R.id.avoid_toll_roads_switch -> {
                    analytics?.logEvent(Analytics.Event.AVOID_TOLL_ROADS, value)

                    ApplicationSettings.avoidTollRoads = !isChecked
                }
                R.id.avoid_ferries_switch -> {
                    analytics?.logEvent(Analytics.Event.AVOID_FERRIES, value)

                    ApplicationSettings.avoidFerries = !isChecked
                }
            }
        }
    }
}
