/*
 * Shows a horizontally paged strip of station cards above a vertically scrolling details panel,
 * and the scroll offset of scrollView decides whether the panel is hidden, shows only the cards,
 * or shows the details. show() chooses between the selected pin and an unmatched one, update()
 * rebuilds the card adapter, and updateDetails() refills every details section from the current
 * pushPin. Scroll, snap and touch listeners wired in onCreateView report card changes through
 * onScroll and collapse the panel through hide() and hideFragment(). Each confirm and edit button
 * shares one click listener, which either sends a save request or opens another activity after a
 * distance check. Note and price history are read from 60-second caches or loaded in coroutines,
 * but only when their sections are switched on.
 */
package com.veltania.gasnow.fragments

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.veltania.adnow.utilities.Helper
import com.veltania.core.entities.DurationType
import com.veltania.core.entities.IconType
import com.veltania.core.entities.MessageInfo
import com.veltania.core.entities.PushPinState
import com.veltania.core.utilities.Cache
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.activities.ChartActivity
import com.veltania.gasnow.activities.MapActivity
import com.veltania.gasnow.activities.NoteHistoryActivity
import com.veltania.gasnow.activities.ReportActivity
import com.veltania.gasnow.activities.StationActivity
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.EntityHelper
import com.veltania.gasnow.entities.Favorite
import com.veltania.gasnow.entities.FavoriteValue
import com.veltania.gasnow.entities.FuelPriceHistory
import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.entities.NoteHistory
import com.veltania.gasnow.entities.NoteType
import com.veltania.gasnow.entities.OpeningHoursType
import com.veltania.gasnow.entities.StationPushPin
import com.veltania.gasnow.entities.ValueType
import com.veltania.gasnow.requests.StationSaveRequest
import com.veltania.gasnow.requests.StationSaveRequest.ItemType
import com.veltania.gasnow.requests.StationSaveRequest.PropertyType
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.ChartHelper
import com.veltania.gasnow.utilities.OnSwipeTouchListener
import com.veltania.gasnow.utilities.Utilities
import com.veltania.gasnow.utilities.getViewHeight
import com.veltania.gasnow.views.FuelPriceRecyclerAdapter
import com.veltania.gasnow.views.FuelTypeAdapterMode
import com.veltania.gasnow.views.FuelTypeRecyclerAdapter
import com.veltania.gasnow.views.GasStationAdapterMode
import com.veltania.gasnow.views.GasStationRecyclerAdapter
import com.veltania.gasnow.views.MessageView
import com.veltania.gasnow.views.NoteRecyclerAdapter
import com.veltania.gasnow.views.OpeningHoursRecyclerAdapter
import com.veltania.gasnow.views.OpeningTypeRecyclerAdapter
import com.veltania.gasnow.views.PaymentAdapterMode
import com.veltania.gasnow.views.PaymentRecyclerAdapter
import com.veltania.gasnow.views.ScrollViewEx
import com.veltania.gasnow.views.ServiceAdapterMode
import com.veltania.gasnow.views.ServiceRecyclerAdapter
import com.veltania.gasnow.views.WaitView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Every lateinit view is assigned in onCreateView. The pushPins setter, update(), show() and
 * updateDetails() all touch those views, so they must only be called once the view exists, or a
 * lateinit access throws.
 */
class SwipeFragment : Fragment() {

    companion object {
        /**
         * Only onActivityResult uses this, as its log tag.
         */
        private val logTag = SwipeFragment::class.java.simpleName
    }

    /**
     * Chooses the icon and text of the sliding banner. show() uses NotMatch when the pin it is
     * given is not in pushPins, and uses EditInformation when the selected pin's state contains
     * PushPinState.UNKNOWN.
     */
    enum class MessageType {
        NotMatch,
        EditInformation,
    }

    private lateinit var messageImage : ImageView
    private lateinit var messageLayout : CardView
    private lateinit var messageText : TextView
    /**
     * The vertical offset of this view is the panel state. At 0 the panel is hidden, at
     * scrollThreshold only the card strip shows, and beyond twice scrollThreshold the details
     * count as visible.
     */
    internal lateinit var scrollView : ScrollViewEx
    private lateinit var contentLayout : FrameLayout
    private lateinit var backgroundLayout : FrameLayout
    private lateinit var swipeRecyclerView : RecyclerView
    private lateinit var fuelsRecyclerView : RecyclerView
    private lateinit var openingTypeRecyclerView : RecyclerView
    private lateinit var openingHoursRecyclerView : RecyclerView
    private lateinit var paymentsRecyclerView : RecyclerView
    private lateinit var servicesRecyclerView : RecyclerView
    private lateinit var reportCountText : TextView
    private lateinit var reportConfirmButton : ImageButton
    private lateinit var reportEditButton : ImageButton
    private lateinit var reportLogText : TextView
    private lateinit var detailsReportImage : ImageView
    private lateinit var detailsReportText : TextView
    private lateinit var detailsReportMessageText : TextView
    private lateinit var detailsReportRecyclerView : RecyclerView
    private lateinit var fuelsConfirmButton : ImageButton
    private lateinit var fuelsEditButton : ImageButton
    private lateinit var fuelsLogText : TextView
    private lateinit var openingHoursConfirmButton : ImageButton
    private lateinit var openingHoursEditButton : ImageButton
    private lateinit var openingHoursLogText : TextView
    private lateinit var paymentsConfirmButton : ImageButton
    private lateinit var paymentsEditButton : ImageButton
    private lateinit var paymentsLogText : TextView
    private lateinit var servicesConfirmButton : ImageButton
    private lateinit var servicesEditButton : ImageButton
    private lateinit var servicesLogText : TextView
    private lateinit var informationConfirmButton : ImageButton
    private lateinit var informationEditButton : ImageButton
    private lateinit var informationLogText : TextView
    private lateinit var phoneText : TextView
    private lateinit var addressText : TextView
    private lateinit var favoriteButton : Button
    private lateinit var favoriteImage : ImageView
    /**
     * This view, the three that follow and the two load counters below are internal so that the
     * fragment.loadNoteHistory and fragment.loadPriceHistory calls can fill them and stop their
     * wait views.
     */
    internal lateinit var noteHistoryRecyclerView : RecyclerView
    private lateinit var noteHistoryButton : ImageButton
    private lateinit var noteHistoryFullScreenButton : ImageButton
    /**
     * A new adapter is built on every updateDetails call. updateChart, the chart toggle and the
     * full-screen button read its chartFuelType. The chart toggle checks isInitialized before it
     * calls update().
     */
    private lateinit var fuelPriceRecyclerAdapter : FuelPriceRecyclerAdapter
    internal lateinit var noteHistoryWaitView : WaitView
    internal lateinit var lineChart : LineChart
    private lateinit var chartButton : ImageButton
    private lateinit var fullScreenButton : ImageButton
    internal lateinit var chartWaitView : WaitView

    /**
     * Attached to messageLayout only while the banner is showing. hideMessage detaches it when the
     * slide-out animation ends.
     */
    private lateinit var swipeTouchListener : OnSwipeTouchListener

    /**
     * Index of the card that was last reported through onScroll. When the strip comes to rest,
     * refresh is true only if the new index differs from this one. show() presets it so that a
     * scroll it starts itself arrives with refresh false.
     */
    private var lastPosition = -1
    /**
     * Set by hide() and by a downward scroll that ends below scrollThreshold. The onScroll
     * callback hides the fragment once scrollY reaches 0 while this flag is set. showFragment
     * clears it.
     */
    private var hideScheduled = false
    /**
     * Keeps showMessage and hideMessage from replaying their slide animation when the banner is
     * already in the requested state.
     */
    private var messageShowing = false
    /**
     * Starts as true, so hideFragment commits a hide only after showFragment has really shown the
     * fragment.
     */
    private var panelHidden = true
    /**
     * Holds the last value passed to setIsDetailsVisible, so history and chart loads start only
     * when the details change from hidden to visible.
     */
    private var detailsVisible = false
    /**
     * Read only by update() to pick the card adapter mode. Changing it has no effect until the
     * next update() call.
     */
    private var itinerary = false
    /**
     * Holds the pin that show() could not find in pushPins. It is used while hasUnmatchedPin is
     * true.
     */
    private var unmatchedPushPin : StationPushPin? = null
    /**
     * Holds the pin picked from pushPins, either by show() or by the strip settling on a card.
     */
    private var selectedPushPin : StationPushPin? = null
    /**
     * Height of the card strip at the last global layout. When the height changes,
     * adjustLayoutToOrientation re-pads the content and scrolls again.
     */
    private var lastSwipeHeight = 0
    private var pendingScrollY = 0
    /**
     * Float.MIN_VALUE is the smallest positive Float and marks that no touch is in progress.
     * ACTION_DOWN records the touch position here, and ACTION_UP resets both fields.
     */
    private var touchDownX : Float = Float.MIN_VALUE
    private var touchDownY : Float = Float.MIN_VALUE
    /**
     * Starts at -1, which matches no Configuration orientation, so the first global layout always
     * applies the orientation layout.
     */
    private var lastOrientation : Int = -1

    /**
     * Assigning a list rebuilds the card adapter through update(). If there is no unmatched pin
     * and the current pushPin is not in the new list, update() calls hide().
     */
    var pushPins : List<StationPushPin>? = null
        set(value) {
            field = value
            update()
        }

    /**
     * True while the strip shows the single pin that was not found in pushPins. The pushPin
     * property, scrollThreshold and update() all branch on it.
     */
    private var hasUnmatchedPin = false
    /**
     * Reads and writes whichever slot is active, unmatchedPushPin or selectedPushPin. The setter
     * refreshes the details panel but leaves the card adapter as it is.
     */
    var pushPin : StationPushPin?
        get() {
            return if (hasUnmatchedPin) unmatchedPushPin else selectedPushPin
        }
        set(value) {
            if (hasUnmatchedPin) {
                unmatchedPushPin = value
            } else {
                selectedPushPin = value
            }
            updateDetails()
        }

    /**
     * All four callbacks must be assigned before the first card settles, before show() and before
     * the first hide, or the lateinit access throws. onScroll gets refresh true when the card
     * index changed or when show() is called with isOpen.
     */
    lateinit var onScroll : (pushPin: StationPushPin, refresh: Boolean) -> Unit
    lateinit var onAddFavorite : (pushPin: StationPushPin) -> Unit
    lateinit var onRemoveFavorite : (pushPin: StationPushPin) -> Unit
    lateinit var onHide : () -> Unit

    private var currentIndex = 0

    /**
     * The first child of the fragment view's grandparent. Touches that fall above the panel are
     * forwarded to it while the panel is at or below scrollThreshold. Because it is lazy, the
     * first use must come after the view is attached to its parent.
     */
    private val parentView by lazy { (requireView().parent.parent as ViewGroup).getChildAt(0) }
    /**
     * Slid up by the strip height when the strip is laid out, and slid back to 0 by
     * showBottomLayout when the panel hides.
     */
    private val bottomLayout by lazy { parentView.findViewById<ViewGroup>(R.id.bottom_layout) }

    /**
     * The scroll offset at which only the cards show. With an unmatched pin it is half of
     * context.getViewHeight(), for example 1000 when that value is 2000. Otherwise it is the strip
     * height, which is 0 until the strip has been laid out.
     */
    internal val scrollThreshold get() = if (hasUnmatchedPin) (context.getViewHeight() * 0.5).toInt() else swipeRecyclerView.height

    /**
     * Built once, on the first EditInformation banner. The first "@" in the edit_information
     * string is replaced by the map_edit_red drawable, sized margin by margin and aligned to the
     * text baseline. The string resource is expected to contain that "@".
     */
    private val editInformationText by lazy {
        SpannableString(CoreHelper.getString(R.string.edit_information)).apply {
            val pos = indexOf("@")
            val context = this@SwipeFragment.context as Context
            val drawable = ContextCompat.getDrawable(context, R.drawable.map_edit_red)

            if (drawable != null) {
                drawable.setBounds(
                    0, 0,
                    context.resources.getDimension(R.dimen.margin).toInt(),
                    context.resources.getDimension(R.dimen.margin).toInt()
                )
                val span = ImageSpan(drawable, ImageSpan.ALIGN_BASELINE)
                setSpan(
                    span,
                    pos,
                    pos + 1,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        }
    }

    /**
     * Both caches are keyed by station id and keep entries for 60 seconds. updateNoteHistory and
     * updateChart check them before they launch a load.
     */
    internal val noteHistoryCache = Cache<UUID, List<NoteHistory>>(60L, TimeUnit.SECONDS)
    internal val fuelPriceHistoryCache = Cache<UUID, List<FuelPriceHistory>>(60L, TimeUnit.SECONDS)

    /**
     * Each one counts the loads started since its section was last switched on. Turning the
     * section off resets the count to 0 and stops its wait view.
     */
    internal var chartLoadCount = 0
    internal var noteHistoryLoadCount = 0

    /**
     * Inflates the layout, binds every view, and wires the scroll, snap, tap, favorite, confirm,
     * edit, history, chart and navigation listeners. The listeners read scrollThreshold and
     * swipeRecyclerView only when they run, which is after this method has bound them.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val fragmentView = inflater.inflate(R.layout.swipe_fragment, container, false) as FrameLayout
        messageLayout = fragmentView.findViewById(R.id.message_layout)
        messageImage = fragmentView.findViewById(R.id.message_image)
        messageText = fragmentView.findViewById(R.id.message_text)
        scrollView = fragmentView.findViewById(R.id.scroll_view)
        contentLayout = fragmentView.findViewById(R.id.content_layout)
        backgroundLayout = fragmentView.findViewById(R.id.background_layout)

        // Fires on every layout pass. adjustLayoutToOrientation does work only when the
        // orientation or the strip height has changed.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener {
            adjustLayoutToOrientation()
        }

        swipeTouchListener = SwipeTouchListener(this, requireContext())

        scrollView.onScrollListener = object: ScrollViewEx.OnScrollListener {
            override fun onScroll(scrollY: Int) {
                // A pending hide completes only once the panel has scrolled fully down to 0.
                if (hideScheduled && scrollView.scrollY == 0) {
                    hideFragment()
                } else {
                    // clipToPadding turns true only after the panel has scrolled past the strip
                    // height. The strip's touch listener returns this value, so the strip consumes
                    // touches, and stops paging, only while the details are expanded.
                    swipeRecyclerView.clipToPadding = scrollView.scrollY > swipeRecyclerView.height
                    // Stops a drag that began in the expanded details from sliding the panel down
                    // too far. With a threshold of 300, a drag from clickScrollY 700 that reaches
                    // scrollY 450 (450 is at most 1.5 × 300) stops the fling and settles at 300.
                    if (scrollView.clickScrollY > 2 * scrollThreshold && scrollView.scrollY <= 1.5 * scrollThreshold) {
                        scrollView.fling(0)
                        scrollView.smoothScrollTo(0, scrollThreshold)
                    }
                }
                // The details count as visible once the panel is more than two thresholds up. On
                // the change to visible, setIsDetailsVisible starts the history and chart loads.
                setIsDetailsVisible(scrollView.scrollY > 2 * scrollThreshold)
            }

            // Snaps the panel to a rest position when a scroll ends. detailsPeak is 80% of the
            // view height, so 1600 when the height is 2000. An upward scroll that stops below the
            // peak settles at the peak. A downward scroll that ends at 0 hides the fragment, and
            // one that ends below the threshold schedules a hide and slides to 0.
            override fun onEndScroll(direction: Int, pendingScrollY: Int) {
                val detailsPeak = (context.getViewHeight() * 0.8).toInt()

                if (direction == ScrollViewEx.DIRECTION_DOWN) {
                    if (scrollView.scrollY == 0) {
                        hideFragment()
                    } else if (scrollView.scrollY < scrollThreshold) {
                        hideScheduled = true
                        // Posting the scroll runs it after the current scroll callback has
                        // returned.
                        scrollView.post {
                            scrollView.smoothScrollTo(0, 0)
                        }
                    } else if (this@SwipeFragment.pendingScrollY < detailsPeak) {
                        scrollView.post {
                            scrollView.smoothScrollTo(0, scrollThreshold)
                        }
                    }
                } else if (scrollView.scrollY < detailsPeak) {
                    scrollView.post {
                        scrollView.smoothScrollTo(0, detailsPeak)
                    }
                }
            }
        }

        // The content has a top padding equal to the view height, so the panel's top edge is at
        // viewHeight - scrollY on screen. With a height of 2000 and scrollY 300, touches with y <
        // 1700 land above the panel. Those touches go to parentView while the panel is at or below
        // the threshold; otherwise the panel snaps back to the threshold. Returning true keeps the
        // ScrollView from handling them.
        scrollView.setOnTouchListener { _, motionEvent ->
            val scrollY = scrollView.scrollY
            val consumerEvent = context.getViewHeight() - motionEvent.y > scrollY

            if (consumerEvent) {
                if (scrollY <= scrollThreshold) {
                    parentView.dispatchTouchEvent(motionEvent)
                } else {
                    scrollView.post {
                        scrollView.smoothScrollTo(0, scrollThreshold)
                    }
                }
            }
            consumerEvent
        }

        swipeRecyclerView = fragmentView.findViewById(R.id.swipe_recycler_view)

        // Snaps one card per fling, so the idle callback below finds a fully visible card.
        PagerSnapHelper().also { helper ->
            helper.attachToRecyclerView(swipeRecyclerView)
        }

        swipeRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // Tells a tap apart from a swipe. The finger may move at most 2 pixels on each axis, and
        // the touch must last under 200 ms. A tap logs the details event and scrolls the panel up
        // to 80% of the view height.
        swipeRecyclerView.setOnTouchListener { _, motionEvent ->
            when(motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchDownX = motionEvent.x
                    touchDownY = motionEvent.y
                }
                MotionEvent.ACTION_UP -> {
                    if (abs(motionEvent.x - touchDownX) <= 2 && abs(motionEvent.y - touchDownY) <= 2 && (motionEvent.eventTime - motionEvent.downTime) < 200) {
                        (activity as MapActivity).analytics.logEvent(Analytics.Event.PUSH_PIN_DETAILS, pushPin?.brandId ?: "")
                        val detailsPeak = (context.getViewHeight() * 0.8).toInt()
                        scrollView.post {
                            scrollView.smoothScrollTo(0, detailsPeak)
                        }
                    }
                    touchDownX = Float.MIN_VALUE
                    touchDownY = Float.MIN_VALUE
                }
            }

            // Returning true consumes the event and stops the RecyclerView's own paging. This
            // happens only while clipToPadding marks the details as expanded.
            swipeRecyclerView.clipToPadding
        }

        swipeRecyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Returns -1 while no card is fully visible, and that case is skipped. In
                    // unmatched mode the adapter holds one pin, so the index is 0.
                    val index = (recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()

                    if (index >= 0) {
                        currentIndex = index
                        val pushPins = ((recyclerView.adapter as GasStationRecyclerAdapter).getPushPins())
                        selectedPushPin = pushPins[index]

                        val pushPin = selectedPushPin
                        if (pushPin != null) {
                            if (pushPin.state.contains(PushPinState.UNKNOWN)) {
                                showMessage(MessageType.EditInformation)
                            } else {
                                hideMessage()
                            }
                            // A card the strip was already on is reported with refresh false, and
                            // no SWIPE event is logged for it.
                            val refresh = lastPosition != index
                            if (refresh) {
                                (activity as? MapActivity)?.analytics?.logEvent(Analytics.Event.SWIPE, pushPin.brandId)
                            }
                            onScroll(pushPin, refresh)
                            lastPosition = index
                            // Refreshes the details after onScroll has been called with the newly
                            // selected pin.
                            updateDetails()
                        }
                    }
                }
            }
        })

        fuelsRecyclerView = fragmentView.findViewById(R.id.fuels_recycler_view)
        openingTypeRecyclerView = fragmentView.findViewById(R.id.opening_type_recycler_view)
        openingHoursRecyclerView = fragmentView.findViewById(R.id.opening_hours_recycler_view)
        paymentsRecyclerView = fragmentView.findViewById(R.id.payments_recycler_view)
        servicesRecyclerView = fragmentView.findViewById(R.id.services_recycler_view)
        reportCountText = fragmentView.findViewById(R.id.report_count_text)
        reportConfirmButton = fragmentView.findViewById(R.id.report_confirm_button)
        reportEditButton = fragmentView.findViewById(R.id.report_edit_button)
        reportLogText = fragmentView.findViewById(R.id.report_log_text)
        detailsReportImage = fragmentView.findViewById(R.id.details_report_image)
        detailsReportText = fragmentView.findViewById(R.id.details_report_text)
        detailsReportMessageText = fragmentView.findViewById(R.id.details_report_message_text)
        detailsReportRecyclerView = fragmentView.findViewById(R.id.details_report_recycler_view)
        fuelsConfirmButton = fragmentView.findViewById(R.id.fuels_confirm_button)
        fuelsEditButton = fragmentView.findViewById(R.id.fuels_edit_button)
        fuelsLogText = fragmentView.findViewById(R.id.fuels_log_text)
        openingHoursConfirmButton = fragmentView.findViewById(R.id.opening_hours_confirm_button)
        openingHoursEditButton = fragmentView.findViewById(R.id.opening_hours_edit_button)
        openingHoursLogText = fragmentView.findViewById(R.id.opening_hours_log_text)
        paymentsConfirmButton = fragmentView.findViewById(R.id.payments_confirm_button)
        paymentsEditButton = fragmentView.findViewById(R.id.payments_edit_button)
        paymentsLogText = fragmentView.findViewById(R.id.payments_log_text)
        servicesConfirmButton = fragmentView.findViewById(R.id.services_confirm_button)
        servicesEditButton = fragmentView.findViewById(R.id.services_edit_button)
        servicesLogText = fragmentView.findViewById(R.id.services_log_text)
        informationConfirmButton = fragmentView.findViewById(R.id.information_confirm_button)
        informationEditButton = fragmentView.findViewById(R.id.information_edit_button)
        informationLogText = fragmentView.findViewById(R.id.information_log_text)
        phoneText = fragmentView.findViewById(R.id.phone_text)
        addressText = fragmentView.findViewById(R.id.address_text)
        favoriteButton = fragmentView.findViewById(R.id.favorite_button)
        favoriteImage = fragmentView.findViewById(R.id.favorite_image)
        noteHistoryRecyclerView = fragmentView.findViewById(R.id.note_history_recycler_view)
        noteHistoryRecyclerView.layoutManager = LinearLayoutManager(context)
        noteHistoryButton = fragmentView.findViewById(R.id.history_button)
        noteHistoryFullScreenButton = fragmentView.findViewById(R.id.history_full_screen_button)
        // Restores the saved open or closed state of the history section. An open section starts
        // with its arrow turned 180 degrees, and each later toggle turns it another 180.
        if (ApplicationSettings.isHistoryOn) {
            noteHistoryButton.isSelected = true
            noteHistoryButton.animate().rotationBy(180F)
            (noteHistoryRecyclerView.parent as ViewGroup).visibility = View.VISIBLE
        } else {
            noteHistoryButton.isSelected = false
            (noteHistoryRecyclerView.parent as ViewGroup).visibility = View.GONE
        }
        // The wait view covers the history container. The same container is hidden and shown by
        // the toggle.
        noteHistoryWaitView = WaitView(noteHistoryRecyclerView.parent as ViewGroup, true)
        lineChart = fragmentView.findViewById(R.id.line_chart)
        chartButton = fragmentView.findViewById(R.id.chart_button)
        fullScreenButton = fragmentView.findViewById(R.id.full_screen_button)
        // Sets up the chart once here. Later draws go through ChartHelper.update in updateChart.
        ChartHelper.initialize(lineChart, true)
        if (ApplicationSettings.isChartOn) {
            chartButton.isSelected = true
            chartButton.animate().rotationBy(180F)
            (lineChart.parent as ViewGroup).visibility = View.VISIBLE
        } else {
            chartButton.isSelected = false
            (lineChart.parent as ViewGroup).visibility = View.GONE
        }
        chartWaitView = WaitView(lineChart.parent as ViewGroup, true)

        // The unavailable-fuel icons in the report section scroll in a single horizontal row.
        detailsReportRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        // The favorite key is the pin's groupCode, or its id when groupCode is null. updateDetails
        // uses the same key to decide the button state. The settings list is copied, changed, and
        // assigned back as a whole list.
        favoriteButton.setOnClickListener {
            val pushPin = pushPin!!
            val groupCode = pushPin.groupCode ?: pushPin.id

            val activity = activity as MapActivity
            val favorites = ArrayList(ApplicationSettings.favorites)

            if (favoriteButton.isSelected) {
                // A remove happens only if an entry with this key is found. Even when none is
                // found, the selection below still flips.
                val index = favorites.indexOfFirst { it.id == groupCode }

                if (index >= 0) {
                    activity.analytics.logEvent(Analytics.Event.REMOVE_FAVORITE, pushPin.brandId)
                    favorites.removeAt(index)
                    onRemoveFavorite(pushPin)
                }
            } else {
                // Favorites are capped at 50. Adding another shows an error, the message callback
                // disables the button, and the click returns before anything is changed.
                if (favorites.size >= 50) {
                    val messageView = MessageView(fragmentView.context)
                    messageView.show(MessageInfo(IconType.ERROR, R.string.error, R.string.too_many_favorites)) { _ ->
                        favoriteButton.isEnabled = false
                    }
                    return@setOnClickListener
                } else {
                    activity.analytics.logEvent(Analytics.Event.ADD_FAVORITE, pushPin.brandId)
                    favorites.add(Favorite(groupCode, listOf(FavoriteValue(ApplicationSettings.vehicle.fuelType))))
                    onAddFavorite(pushPin)
                }
            }

            ApplicationSettings.favorites = favorites
            // The selection flips after every click that was not stopped by the cap, and the text
            // and icon are then redrawn to match.
            favoriteButton.isSelected = !favoriteButton.isSelected
            updateFavoriteButton()
        }

        (reportEditButton.parent as ViewGroup).setOnClickListener(editClickListener)
        (fuelsEditButton.parent as ViewGroup).setOnClickListener(editClickListener)
        (openingHoursEditButton.parent as ViewGroup).setOnClickListener(editClickListener)
        (paymentsEditButton.parent as ViewGroup).setOnClickListener(editClickListener)
        (servicesEditButton.parent as ViewGroup).setOnClickListener(editClickListener)
        (informationEditButton.parent as ViewGroup).setOnClickListener(editClickListener)

        (reportConfirmButton.parent as ViewGroup).setOnClickListener(confirmClickListener)
        (fuelsConfirmButton.parent as ViewGroup).setOnClickListener(confirmClickListener)
        (openingHoursConfirmButton.parent as ViewGroup).setOnClickListener(confirmClickListener)
        (paymentsConfirmButton.parent as ViewGroup).setOnClickListener(confirmClickListener)
        (servicesConfirmButton.parent as ViewGroup).setOnClickListener(confirmClickListener)
        (informationConfirmButton.parent as ViewGroup).setOnClickListener(confirmClickListener)

        (phoneText.parent as ViewGroup).setOnClickListener {
            // Nothing happens when the pin has no phone number.
            pushPin?.phone?.let {
                CoreHelper.callNumber(activity as MapActivity, it)
            }
        }

        // Toggles the history section and saves the choice. Turning it off resets the load count
        // and the wait view. updateNoteHistory returns at once while history is off, so only
        // turning it on starts a load.
        noteHistoryButton.setOnClickListener {
            if (noteHistoryButton.isSelected) {
                ApplicationSettings.isHistoryOn = false
                noteHistoryButton.isSelected = false
                noteHistoryButton.animate().rotationBy(180F)
                (noteHistoryRecyclerView.parent as ViewGroup).visibility = View.GONE
                noteHistoryLoadCount = 0
                noteHistoryWaitView.setLoading(false)
            } else {
                ApplicationSettings.isHistoryOn = true
                noteHistoryButton.isSelected = true
                noteHistoryButton.animate().rotationBy(180F)
                (noteHistoryRecyclerView.parent as ViewGroup).visibility = View.VISIBLE
            }
            updateNoteHistory()
        }

        // Opens the full-screen history for the current pin, passing only its id.
        noteHistoryFullScreenButton.setOnClickListener {
            val intent = Intent(context, NoteHistoryActivity::class.java)
            intent.putExtra("id", pushPin?.id)
            activity?.startActivity(intent)
            activity?.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        // Toggles the chart section and saves the choice. Turning it off also clears the adapter's
        // chartFuelType to NOT_DEFINED, so updateChart will not draw until a fuel type is picked
        // again. The cards are redrawn, and the fuel price grid is updated if its adapter exists.
        chartButton.setOnClickListener {
            if (chartButton.isSelected) {
                ApplicationSettings.isChartOn = false
                chartButton.isSelected = false
                chartButton.animate().rotationBy(180F)
                (lineChart.parent as ViewGroup).visibility = View.GONE
                chartLoadCount = 0
                chartWaitView.setLoading(false)
                fuelPriceRecyclerAdapter.chartFuelType = FuelType.NOT_DEFINED
            } else {
                ApplicationSettings.isChartOn = true
                chartButton.isSelected = true
                chartButton.animate().rotationBy(180F)
                (lineChart.parent as ViewGroup).visibility = View.VISIBLE
            }

            swipeRecyclerView.adapter?.notifyDataSetChanged()
            if (::fuelPriceRecyclerAdapter.isInitialized) {
                fuelPriceRecyclerAdapter.update()
            }
            updateChart()
        }

        // Passes the pin id, its fuel prices as JSON and the selected chart fuel type to the
        // full-screen chart.
        fullScreenButton.setOnClickListener {
            val intent = Intent(context, ChartActivity::class.java)
            intent.putExtra("id", pushPin?.id)
            intent.putExtra("fuel_prices", Helper.getJsonString(pushPin?.fuelPrices))
            intent.putExtra("chart_fuel_type", fuelPriceRecyclerAdapter.chartFuelType)
            activity?.startActivity(intent)
            activity?.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        // Logs the navigation event with the brand id, or an empty string when there is no pin,
        // and then starts navigation to the pin's location.
        val navigateButton = fragmentView.findViewById<ImageButton>(R.id.navigate_button)
        (navigateButton.parent as ViewGroup).setOnClickListener {
            (activity as MapActivity?)?.analytics?.logEvent(Analytics.Event.NAVIGATE_MAP, pushPin?.brandId ?: "")
            CoreHelper.navigate(activity, pushPin?.location, false)
        }

        return fragmentView
    }

    /**
     * Shared by all six confirm containers, whose first child is the confirm button. The click
     * does anything only if that button is enabled and visible. The button chooses the property
     * type sent to StationSaveRequest.save. A true result shows a conflict message. A false result
     * marks the property confirmed locally through updateConfirmButtons.
     */
    private val confirmClickListener = View.OnClickListener { view ->
        val button = (view as ViewGroup).getChildAt(0)

        if (button.isEnabled && button.visibility == View.VISIBLE) {
            // The cast throws when no pin is selected. These buttons are reachable only while the
            // panel shows a pin.
            val pushPin = pushPin as StationPushPin
            val (propertyType, analyticsValue) = when {
                button == reportConfirmButton -> Pair(PropertyType.REPORT, Analytics.Value.REPORT)
                button == fuelsConfirmButton -> Pair(PropertyType.FUEL_PRICES, Analytics.Value.FUEL_PRICES)
                button == openingHoursConfirmButton -> Pair(PropertyType.OPENING_HOURS, Analytics.Value.OPENING_HOURS)
                button == paymentsConfirmButton -> Pair(PropertyType.PAYMENT, Analytics.Value.PAYMENTS)
                button == servicesConfirmButton -> Pair(PropertyType.SERVICE, Analytics.Value.SERVICES)
                button == informationConfirmButton -> Pair(PropertyType.INFORMATION, Analytics.Value.INFORMATION)
                else -> return@OnClickListener
            }
            val activity = activity as MapActivity
            activity.analytics.logEvent(Analytics.Event.CONFIRM, analyticsValue)
            // The wait view covers the activity's view_layout and is stopped in both the success
            // path and the failure path.
            val waitView = WaitView(requireActivity().findViewById<View>(R.id.view_layout) as ViewGroup, false)
            waitView.setLoading(true)
            lifecycleScope.launch {
                runCatching {
                    StationSaveRequest.save(pushPin, ItemType.CONFIRMATION, propertyType, activity.locationManager.location)
                }.onSuccess {
                    waitView.setLoading(false)

                    if (it) {
                        MessageView(view.context).show(MessageInfo(IconType.ERROR, R.string.conflict_title, R.string.conflict_description))
                    } else {
                        updateConfirmButtons(pushPin, propertyType)
                    }
                }.onFailure { exception ->
                    waitView.setLoading(false)
                    // Cancellation is rethrown so that the coroutine still ends as cancelled,
                    // instead of showing an error message.
                    if (exception is CancellationException) throw exception

                    val messageView = MessageView(view.context)
                    messageView.show(MessageInfo(exception as Exception))
                }
            }
        }
    }

    /**
     * Shared by all six edit containers. Before another activity is opened, the user's distance
     * from the station is checked. Int.MAX_VALUE stands for "no location", and each case has its
     * own message. Report editing is allowed up to 20000, and station editing up to 5000.
     */
    private val editClickListener = View.OnClickListener { view ->
        val viewGroup = view as ViewGroup
        val button = viewGroup.getChildAt(0)

        if (button.isEnabled && button.visibility == View.VISIBLE) {
            val pushPin = pushPin as StationPushPin
            val activity = activity as MapActivity
            val location = activity.locationManager.location
            val distance = if (location == null) Int.MAX_VALUE else pushPin.location.distanceTo(location).toInt()

            // A successful report launch returns early. Every failure path falls through and
            // leaves the report confirm button disabled and dimmed to half alpha.
            if (button == reportEditButton) {
                if (distance != Int.MAX_VALUE) {
                    if (distance <= 20000) {
                        val intent = Intent(activity, ReportActivity::class.java)
                        intent.putExtra("id", pushPin.id)
                        // The brand button drawable is looked up by a name built from the pin's
                        // brand.
                        intent.putExtra("brand_resource_id", CoreHelper.getDrawableIdentifier("button_${pushPin.brand.toResourceName()}"))
                        intent.putExtra("name", pushPin.name)
                        intent.putExtra("address", addressText.text)
                        intent.putExtra("distance", distance)
                        intent.putExtra("postcode", pushPin.postcode)
                        intent.putExtra("city", pushPin.city)
                        intent.putExtra("country_code", pushPin.countryCode)
                        intent.putExtra("phone", pushPin.phone)
                        intent.putExtra("fuel_prices", Helper.getJsonString(pushPin.fuelPrices))
                        intent.putExtra("opening_hours", Utilities.toJsonString(pushPin.openingHours))
                        intent.putExtra("opening_hours_logs", Helper.getJsonString(pushPin.openingHoursLogs))
                        intent.putExtra("payment", pushPin.payment.toLong())
                        intent.putExtra("service", pushPin.service.toLong())
                        intent.putExtra("value_logs", Helper.getJsonString(pushPin.valueLogs))
                        activity.startActivityForResult(intent, Consts.REPORT_REQUEST_CODE)
                        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                        return@OnClickListener
                    } else {
                        MessageView(viewGroup.context).show(
                            MessageInfo(
                                R.string.information,
                                R.string.report_physical_presence
                            )
                        )
                    }
                } else {
                    MessageView(viewGroup.context).show(
                        MessageInfo(
                            R.string.information,
                            R.string.report_location_required
                        )
                    )
                }

                reportConfirmButton.isEnabled = false
                reportConfirmButton.alpha = 0.5f
            } else if (button == fuelsEditButton || button == openingHoursEditButton || button == paymentsEditButton || button == servicesEditButton || button == informationEditButton) {
                if (distance != Int.MAX_VALUE) {
                    if (distance <= 5000) {
                        val intent = Intent(activity, StationActivity::class.java)
                        // menu_index chooses the StationActivity section: 2 for information, 3 for
                        // fuels, 4 for opening hours, 5 for payments and 6 for services.
                        intent.putExtra("menu_index", when(button) {
                            informationEditButton -> 2
                            fuelsEditButton -> 3
                            openingHoursEditButton -> 4
                            paymentsEditButton -> 5
                            servicesEditButton -> 6
                            else -> 0
                        } )
                        intent.putExtra("id", pushPin.id)
                        intent.putExtra("address", pushPin.address)
                        intent.putExtra("postcode", pushPin.postcode)
                        intent.putExtra("city", pushPin.city)
                        intent.putExtra("country_code", pushPin.countryCode)
                        intent.putExtra("phone", pushPin.phone)
                        intent.putExtra("fuel_prices", Helper.getJsonString(pushPin.fuelPrices))
                        intent.putExtra("opening_hours", Utilities.toJsonString(pushPin.openingHours))
                        intent.putExtra("opening_hours_logs", Helper.getJsonString(pushPin.openingHoursLogs))
                        intent.putExtra("payment", pushPin.payment.toLong())
                        intent.putExtra("service", pushPin.service.toLong())
                        intent.putExtra("value_logs", Helper.getJsonString(pushPin.valueLogs))
                        activity.startActivityForResult(intent, Consts.STATION_EDIT_REQUEST_CODE)
                        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                        return@OnClickListener
                    } else {
                        MessageView(viewGroup.context).show(MessageInfo(R.string.information, R.string.edit_physical_presence))
                    }
                } else {
                    MessageView(viewGroup.context).show(MessageInfo(R.string.information, R.string.edit_location_required))
                }
            }
        }
    }

    /**
     * Runs on every global layout of contentLayout. It returns at once when the fragment has no
     * context.
     */
    private fun adjustLayoutToOrientation() {
        if (context == null) {
            return
        }

        val newOrientation = context!!.resources.configuration.orientation

        // When the orientation changes, the report details are arranged differently. In portrait
        // they stack vertically with weight 0. In landscape the image block and the fuel list sit
        // side by side, each with weight 1. The strip is then rebuilt through update().
        if (lastOrientation != newOrientation) {
            lastOrientation = newOrientation
            val detailsLinearLayout = detailsReportRecyclerView.parent as LinearLayout
            val reportImageLayoutParams = (detailsReportImage.parent as ConstraintLayout).layoutParams as LinearLayout.LayoutParams
            val detailsLayoutParams = detailsReportRecyclerView.layoutParams as LinearLayout.LayoutParams

            if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
                detailsLinearLayout.orientation = LinearLayout.VERTICAL
                reportImageLayoutParams.weight = 0f
                detailsLayoutParams.weight = 0f
            } else {
                detailsLinearLayout.orientation = LinearLayout.HORIZONTAL
                reportImageLayoutParams.weight = 1f
                detailsLayoutParams.weight = 1f
            }

            update()
        }

        // When the strip height changes, several things happen. The background starts below the
        // strip's level_layout, with an extra margin in landscape. The content is padded down by
        // the view height so that the panel starts off screen. The panel scrolls up to the strip
        // height, and bottomLayout slides up to match.
        if (swipeRecyclerView.height != lastSwipeHeight) {
            lastSwipeHeight = swipeRecyclerView.height
            val levelLayout = swipeRecyclerView.findViewById<ViewGroup>(R.id.level_layout)

            if (levelLayout != null) {
                val layoutParams = backgroundLayout.layoutParams as ViewGroup.MarginLayoutParams

                if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    layoutParams.topMargin = levelLayout.height
                } else {
                    layoutParams.topMargin = levelLayout.height + levelLayout.resources.getDimension(R.dimen.margin).toInt()
                }
            }

            contentLayout.setPadding(0, context.getViewHeight(), 0, 0)
            scrollView.post {
                scrollView.smoothScrollTo(0, swipeRecyclerView.height)
            }
            smoothScrollToSwipeHeight()
        }
    }

    /**
     * Slides bottomLayout back to translationY 0 over 100 ms, undoing smoothScrollToSwipeHeight,
     * and dismisses the banner.
     */
    internal fun showBottomLayout() {
        ObjectAnimator.ofFloat(bottomLayout, "translationY", 0F).apply {
            interpolator = AccelerateDecelerateInterpolator()
            duration = 100
            start()
        }

        hideMessage()
    }

    /**
     * Selects a pin, shows the panel, and scrolls the strip to the pin. A pin that is found in
     * pushPins becomes the selection and ends unmatched mode. A pin that is not found switches to
     * unmatched mode, where the strip shows only that pin. Nothing happens if pushPins is null or
     * the activity is finishing.
     */
    fun show(pushPin: StationPushPin, isOpen: Boolean = false) {
        if (pushPins != null && activity?.isFinishing != true) {
            val index = pushPins!!.indexOf(pushPin)

            if (index >= 0) {
                selectedPushPin = pushPin
                if (pushPin.state.contains(PushPinState.UNKNOWN)) {
                    showMessage(MessageType.EditInformation)
                } else {
                    hideMessage()
                }
                // Leaving unmatched mode needs a full update(), because the adapter still holds
                // only the single unmatched pin.
                if (hasUnmatchedPin) {
                    hasUnmatchedPin = false
                    update()
                } else {
                    updateDetails()
                }
            } else {
                unmatchedPushPin = pushPin
                // The NotMatch banner is started only on entering unmatched mode. A second
                // unmatched pin just replaces the first and rebuilds the strip.
                if (!hasUnmatchedPin) {
                    hasUnmatchedPin = true
                    showMessage(MessageType.NotMatch)
                }
                update()
            }

            // Before layout, the strip height, and so scrollThreshold, can be 0. The scroll to the
            // threshold therefore waits for the next layout.
            if (isHidden) {
                showFragment()
                // Runs once, after the swipe list has been laid out
                swipeRecyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        swipeRecyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        scrollView.smoothScrollTo(0, scrollThreshold)
                        if (isOpen) {
                            onScroll(pushPin, true)
                        }
                    }
                })
                // Jumping to the index without animation, before the layout listener fires, means
                // the strip opens on the pin. onScroll is reported with refresh false here. A
                // refresh follows after layout only when isOpen is true.
                if (index >= 0) {
                    swipeRecyclerView.scrollToPosition(index)
                    currentIndex = index
                    onScroll(pushPin, false)
                }
            } else if (isOpen) {
                scrollView.post {
                    scrollView.smoothScrollTo(0, scrollThreshold)
                }
                if (index >= 0) {
                    swipeRecyclerView.scrollToPosition(index)
                    currentIndex = index
                }
                onScroll(pushPin, true)
            } else if (index >= 0) {
                // Presetting lastPosition means the idle callback reports this card with refresh
                // false.
                lastPosition = index
                val delta = index - currentIndex
                // Long moves start with a jump, so that the smooth scroll covers at most three
                // cards. For example, with currentIndex 2 and index 10, the delta is 8, so the
                // strip jumps to 7 and then animates to 10.
                if (abs(delta) > 3) {
                    swipeRecyclerView.scrollToPosition(if (delta > 0) index - 3 else index + 3)
                }
                swipeRecyclerView.smoothScrollToPosition(index)
                scrollView.post {
                    scrollView.smoothScrollTo(0, scrollThreshold)
                }
            } else {
                scrollView.post {
                    scrollView.smoothScrollTo(0, scrollThreshold)
                }
            }

            // A price warning with the country's flag is shown for pins in countries listed in
            // noDatabaseCountries. The message callback records the country code, so each country
            // is warned about until it has been acknowledged once.
            val countryCode = pushPin.countryCode
            if (countryCode != null && Utilities.noDatabaseCountries.contains(countryCode) &&
                !ApplicationSettings.acknowledgements.contains(countryCode)) {
                context?.let {
                    val messageView = MessageView(it)
                    val code = countryCode.lowercase(Locale.ROOT)
                    val flagId = CoreHelper.getDrawableIdentifier("flags_$code")
                    val country = CoreHelper.getString("country_$code")
                    messageView.show(MessageInfo(flagId, R.string.warning, R.string.price_warning, arrayOf(country), true)) { _ ->
                        ApplicationSettings.acknowledgements = ApplicationSettings.acknowledgements.plus(countryCode)
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the card adapter on every call. The mode is ITINERARY_SWIPE or SWIPE, depending on
     * itinerary. In unmatched mode the strip gets a list holding only the unmatched pin. Otherwise
     * the strip scrolls to the current pin's index, and hide() is called when that pin is not in
     * the list or pushPins is null. The details are refreshed last.
     */
    fun update() {
        val adapterType = if (itinerary) GasStationAdapterMode.ITINERARY_SWIPE else GasStationAdapterMode.SWIPE
        var selectedIndex = -1

        if (hasUnmatchedPin) {
            swipeRecyclerView.adapter = GasStationRecyclerAdapter(context, adapterType, listOf(unmatchedPushPin!!))
        } else {
            if (pushPins != null) {
                swipeRecyclerView.adapter = GasStationRecyclerAdapter(context, adapterType, pushPins!!)
                selectedIndex = pushPins!!.indexOf(pushPin)
            }

            if (selectedIndex >= 0) {
                swipeRecyclerView.scrollToPosition(selectedIndex)
            } else {
                hide()
            }
        }
        updateDetails()
    }

    /**
     * Refills every details section from the current pushPin. Nothing happens when the activity is
     * gone or finishing, or when there is no pin or context. When no location is known, the
     * distance is Int.MAX_VALUE, so the station counts as unknown and report confirmation is
     * disabled.
     */
    fun updateDetails() {
        if (activity == null || activity!!.isFinishing) {
            return
        }

        val pushPin = pushPin ?: return
        val context = context ?: return

        val location = (activity as MapActivity).locationManager.location
        val distance = if (location == null) Int.MAX_VALUE else pushPin.location.distanceTo(location).toInt()
        val unknownStation = distance > 20000

        updateReportDetails()
        // History loads from here only while history is switched on, just as it does on the
        // toggle.
        updateNoteHistory()

        val openingHoursTypes = ArrayList<OpeningHoursType>()
        val isClosed = ArrayList<Boolean>()
        val openingHours = pushPin.openingHours ?: mapOf()

        // Only the opening hours types present in the pin's map are kept, in the order of
        // Utilities.openingHoursTypes. isClosed is a parallel list, where a null result from
        // EntityHelper.isClosed counts as open.
        for (openingHoursType in Utilities.openingHoursTypes) {
            if (openingHours[openingHoursType.key] != null) {
                openingHoursTypes.add(openingHoursType)
                isClosed.add(EntityHelper.isClosed(openingHours, openingHoursType.key) == true)
            }
        }

        val payments = Utilities.getPayments(pushPin.payment)
        val services = Utilities.getServices(pushPin.service)

        val fuelPrices = pushPin.fuelPrices
        // When the fuel grid asks for a chart, a chart that is on with a fuel type chosen is
        // redrawn. Otherwise the chart button is clicked through code, which toggles the section.
        val chartRequest = { if (chartButton.isSelected && fuelPriceRecyclerAdapter.chartFuelType != FuelType.NOT_DEFINED) updateChart() else chartButton.callOnClick() }
        fuelPriceRecyclerAdapter = FuelPriceRecyclerAdapter(context, fuelPrices) { chartRequest() }
        bindGridAdapter(fuelsRecyclerView, fuelPriceRecyclerAdapter, fuelPriceRecyclerAdapter.columnCount)

        // The hours grid starts with the first present type, and a click on a type rebuilds the
        // grid for that type. With no types at all, the grid's adapter gets a null type.
        bindGridAdapter(openingHoursRecyclerView,
            OpeningHoursRecyclerAdapter(context, openingHours, openingHoursTypes.firstOrNull()), 2)

        val openingTypeAdapter = OpeningTypeRecyclerAdapter(context, openingHoursTypes, isClosed) { index ->
            openingHoursRecyclerView.adapter = OpeningHoursRecyclerAdapter(context, openingHours, openingHoursTypes[index])
        }
        // Using the item count as the column count puts all the opening types in a single row.
        bindGridAdapter(openingTypeRecyclerView, openingTypeAdapter, openingTypeAdapter.itemCount)

        // Intersecting with the full Utilities lists keeps only known payments and services, in
        // the order of those lists.
        val paymentAdapter = PaymentRecyclerAdapter(context, PaymentAdapterMode.IMAGE_TEXT, Utilities.payments.intersect(payments.asIterable()).toTypedArray())
        bindGridAdapter(
            paymentsRecyclerView,
            paymentAdapter,
            paymentAdapter.columnCount
        )

        val serviceAdapter = ServiceRecyclerAdapter(context, ServiceAdapterMode.IMAGE, Utilities.services.intersect(services.asIterable()).toTypedArray())
        bindGridAdapter(
            servicesRecyclerView,
            serviceAdapter,
            serviceAdapter.columnCount
        )

        val count = Utilities.getLogCount(pushPin.note, pushPin.valueLogs)
        if (count > 0u) {
            reportCountText.text = count.toString()
            reportCountText.visibility = View.VISIBLE
        } else {
            reportCountText.visibility = View.GONE
        }

        // The report confirm shows a check icon when it is enabled and a thumbs-up icon when it is
        // not. It stays in place but becomes invisible only when it is disabled and there are no
        // logs, and its alpha is reset to full.
        reportConfirmButton.isEnabled = if (unknownStation) false else Utilities.canConfirm(pushPin.note, pushPin.valueLogs)
        reportConfirmButton.setImageResource(
            if (reportConfirmButton.isEnabled) R.drawable.check else R.drawable.popup_thumb_up
        )
        reportConfirmButton.visibility =
            if (reportConfirmButton.isEnabled || count > 0u) View.VISIBLE else View.INVISIBLE
        reportConfirmButton.alpha = 1f
        fuelsConfirmButton.isEnabled = Utilities.canConfirm(pushPin.fuelPrices)
        openingHoursConfirmButton.isEnabled =
            Utilities.canConfirm(pushPin.openingHours, pushPin.openingHoursLogs)
        paymentsConfirmButton.isEnabled = Utilities.canConfirm(payments, pushPin.valueLogs)
        servicesConfirmButton.isEnabled = Utilities.canConfirm(services, pushPin.valueLogs)
        informationConfirmButton.isEnabled =
            Utilities.canConfirm(ValueType.INFORMATION.key, pushPin.valueLogs)

        fuelsConfirmButton.alpha = if (fuelsConfirmButton.isEnabled) 1f else 0.5f
        openingHoursConfirmButton.alpha = if (openingHoursConfirmButton.isEnabled) 1f else 0.5f
        paymentsConfirmButton.alpha = if (paymentsConfirmButton.isEnabled) 1f else 0.5f
        servicesConfirmButton.alpha = if (servicesConfirmButton.isEnabled) 1f else 0.5f
        informationConfirmButton.alpha = if (informationConfirmButton.isEnabled) 1f else 0.5f

        reportLogText.text = Utilities.getLogText(pushPin.note, pushPin.valueLogs)
        openingHoursLogText.text = Utilities.getLogText(pushPin.openingHours, pushPin.openingHoursLogs)
        paymentsLogText.text = Utilities.getLogText(payments, pushPin.valueLogs)
        servicesLogText.text = Utilities.getLogText(services, pushPin.valueLogs)
        informationLogText.text = Utilities.getLogText(ValueType.INFORMATION.key, pushPin.valueLogs, false)

        phoneText.text = pushPin.phone

        // Joins the address with the postcode and city. "Rue A", "12345" and "Town" give "Rue A,
        // 12345 Town". With only a city, the result is "Town". With nothing set, it is empty.
        var address = ""
        if (!pushPin.address.isNullOrEmpty()) {
            address += pushPin.address
        }
        if (address.isNotEmpty() && (!pushPin.postcode.isNullOrEmpty() || !pushPin.city.isNullOrEmpty())) {
            address += ", "
        }
        if (!pushPin.postcode.isNullOrEmpty() && !pushPin.city.isNullOrEmpty()) {
            address += pushPin.postcode + " " + pushPin.city
        } else if (!pushPin.postcode.isNullOrEmpty()) {
            address += pushPin.postcode
        } else {
            address += pushPin.city ?: ""
        }
        addressText.text = address

        // The favorite key is groupCode, falling back to id, because the elvis operator binds
        // tighter than in. This is the same key the favorite button uses.
        favoriteButton.isSelected = pushPin.groupCode ?: pushPin.id in ApplicationSettings.favoriteIds
        updateFavoriteButton()

        // Clears the chart for the new pin. updateChart redraws it once details are visible and a
        // fuel type is chosen.
        lineChart.setNoDataText("")
        lineChart.data?.clearValues()
        lineChart.fitScreen()
        lineChart.clear()
    }

    /**
     * Reports the mode that the next update() will use for the card adapter.
     */
    fun isItinerary() = itinerary

    /**
     * Only stores the flag. The strip keeps its current adapter until update() runs.
     */
    fun setItinerary(value: Boolean) {
        itinerary = value
    }

    /**
     * The container is made visible first. No transaction is committed while the fragment manager
     * has saved its state, and in that case panelHidden stays true.
     */
    private fun showFragment() {
        (view?.parent as? FragmentContainerView)?.visibility = View.VISIBLE

        if (parentFragmentManager.isStateSaved) {
            return
        }
        parentFragmentManager.beginTransaction().show(this).commitAllowingStateLoss()
        panelHidden = false
        hideScheduled = false
    }

    /**
     * Jumps to 0 without animation and marks a hide as pending. The onScroll callback finishes the
     * hide when it sees scrollY at 0 with the flag set.
     */
    fun hide() {
        hideScheduled = true
        scrollView.scrollTo(0, 0)
    }

    /**
     * Acts only when the fragment is shown and its state can still be changed. It commits the
     * hide, collapses the container, runs onHide, and restores bottomLayout and the banner.
     */
    private fun hideFragment() {
        if (!panelHidden) {
            if (parentFragmentManager.isStateSaved) {
                return
            }
            parentFragmentManager.beginTransaction().hide(this).commitAllowingStateLoss()
            (view?.parent as? FragmentContainerView)?.visibility = View.GONE
            panelHidden = true
            onHide()
            showBottomLayout()
        }
    }

    /**
     * On each change from hidden to visible, history and chart loads start, subject to their own
     * on/off and cache checks. Nothing happens when the panel collapses.
     */
    private fun setIsDetailsVisible(value : Boolean) {
        if (value != detailsVisible) {
            Log.v("AxisLabel", "isDetailsVisible: $value")
            if (value) {
                updateNoteHistory()
                updateChart()
            }
            detailsVisible = value
        }
    }

    /**
     * Matches the text and heart icon to the button's selected state.
     */
    private fun updateFavoriteButton() {
        if (favoriteButton.isSelected) {
            favoriteButton.setText(R.string.remove_from_favorites)
            favoriteImage.setImageResource(R.drawable.popup_favorite_on)
        } else {
            favoriteButton.setText(R.string.add_to_favorites)
            favoriteImage.setImageResource(R.drawable.popup_favorite_off)
        }
    }

    /**
     * The icon and text are updated on every call, even while the banner is already showing. The
     * slide-in runs only when the banner is not showing: it moves from 1.2 times the banner's own
     * height above its place down to rest over 200 ms, and fillAfter keeps it there.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun showMessage(messageType: MessageType) {
        when (messageType) {
            MessageType.NotMatch -> {
                messageImage.setImageResource(R.drawable.attention)
                messageText.setText(R.string.not_match)
            }
            MessageType.EditInformation -> {
                messageImage.setImageResource(R.drawable.map_pin_question)
                messageText.text = editInformationText
            }
        }

        if (messageShowing) {
            return
        }
        messageShowing = true

        if (messageLayout.visibility != View.VISIBLE) {
            messageLayout.visibility = View.VISIBLE
        }

        messageLayout.setOnTouchListener(swipeTouchListener)
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, -1.2f,
            Animation.RELATIVE_TO_SELF, 0f
        )
        animation.fillAfter = true
        animation.duration = 200
        animation.interpolator = AccelerateDecelerateInterpolator()

        messageLayout.startAnimation(animation)
    }

    /**
     * Slides the banner up by 1.2 times its own height over 200 ms. When the animation ends, the
     * banner is set to GONE and its touch listener is removed.
     */
    internal fun hideMessage() {
        if (!messageShowing) {
            return
        }
        messageShowing = false

        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, -1.2f
        )
        animation.fillAfter = true
        animation.duration = 200
        animation.interpolator = AccelerateDecelerateInterpolator()

        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}

            @SuppressLint("ClickableViewAccessibility")
            override fun onAnimationEnd(animation: Animation?) {
                messageLayout.visibility = View.GONE
                messageLayout.setOnTouchListener(null)
            }
        })

        messageLayout.startAnimation(animation)
    }

    /**
     * Draws the chart only when the chart is on and a fuel type is picked. A cached history draws
     * at once. A cache miss counts the load, shows the wait view, and loads the history in the
     * activity's lifecycleScope.
     */
    private fun updateChart() {
        val pushPin = pushPin ?: return
        val chartFuelType = fuelPriceRecyclerAdapter.chartFuelType

        if (ApplicationSettings.isChartOn && chartFuelType != FuelType.NOT_DEFINED) {
            activity?.let { activity ->
                Log.v("Chart", "Thread: ${Thread.currentThread()}")
                val items = fuelPriceHistoryCache.get(pushPin.id)
                if (items != null) {
                    ChartHelper.update(
                        lineChart,
                        true,
                        items,
                        pushPin.fuelPrices,
                        chartFuelType
                    )
                } else {
                    chartLoadCount++
                    chartWaitView.setLoading(true)

                    activity.lifecycleScope.launch {
                        loadPriceHistory(pushPin, this@SwipeFragment, chartFuelType)
                    }
                }
            }
        }
    }

    /**
     * Does nothing while history is off. A cached list is shown at once. On a cache miss, an empty
     * list clears the history for the old pin before the load for this pin starts.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun updateNoteHistory() {
        val pushPin = pushPin ?: return

        if (!ApplicationSettings.isHistoryOn) {
            return
        }

        activity?.let { activity ->
            val items = noteHistoryCache.get(pushPin.id)
            if (items != null) {
                noteHistoryRecyclerView.adapter = NoteRecyclerAdapter(requireContext(), items)
                noteHistoryRecyclerView.adapter?.notifyDataSetChanged()
            } else {
                noteHistoryRecyclerView.adapter = NoteRecyclerAdapter(requireContext(), listOf())
                noteHistoryRecyclerView.adapter?.notifyDataSetChanged()
                noteHistoryLoadCount++
                noteHistoryWaitView.setLoading(true)

                activity.lifecycleScope.launch {
                    loadNoteHistory(pushPin, this@SwipeFragment)
                }
            }
        }
    }

    /**
     * Forwards to loadPriceHistoryData with the same pin, fragment and fuel type.
     */
    private suspend fun loadPriceHistory(pushPin: StationPushPin, fragment: SwipeFragment, fuelType: FuelType) {
        loadPriceHistoryData(pushPin, fragment, fuelType)
    }

    /**
     * Calls fragment.loadPriceHistory for the given fragment, which this class always passes as
     * itself.
     */
    private suspend fun loadPriceHistoryData(pushPin: StationPushPin, fragment: SwipeFragment, fuelType: FuelType) {
        fragment.loadPriceHistory(pushPin, fuelType)
    }

    /**
     * Forwards to loadNoteHistoryData with the same pin and fragment.
     */
    private suspend fun loadNoteHistory(pushPin: StationPushPin, fragment: SwipeFragment) {
        return loadNoteHistoryData(pushPin, fragment)
    }

    /**
     * Calls fragment.loadNoteHistory for the given fragment, which this class passes as itself.
     */
    private suspend fun loadNoteHistoryData(pushPin: StationPushPin, fragment: SwipeFragment) {
        fragment.loadNoteHistory(pushPin)
    }

    /**
     * Fills the report section from the pin's note, or shows "nothing to report" when there is no
     * note. The remark is built in two passes: the first covers free text and the closed reason,
     * and the second, for the four alert types, adds the estimated duration and the remark. Lines
     * are joined with newlines. The message is shown only when it is not blank.
     */
    private fun updateReportDetails () {
        val note = pushPin?.note
        var remark = ""

        if (note != null) {
            when(note.type) {
                NoteType.TEXT -> {
                    remark = "${remark}${note.remark ?: ""}"
                }
                NoteType.BACK_TO_NORMAL -> {
                    remark = "${remark}${note.remark ?: ""}"
                }
                NoteType.CLOSED_STATION -> {
                    remark = "$remark${CoreHelper.getString(if (note.isPermanentlyClosed) R.string.station_permanently_closed else R.string.station_temporarily_closed)}"
                }
                else -> {
                }
            }

            // The four alert types use the alert text colour. A duration is added only when it is
            // positive and its type is defined. For example, a permanently closed station with
            // duration 3 and remark "Works" gives the closed text, then "<estimated duration> 3
            // <unit>", then "Works".
            val alert = when(note.type) {
                NoteType.CLOSED_STATION,
                NoteType.REQUISITIONED_STATION,
                NoteType.UNAVAILABILITY_OF_FUELS,
                NoteType.UNDER_CONSTRUCTION-> {
                    if (note.estimatedDuration > 0 && note.durationType != DurationType.NOT_DEFINED) {
                        remark = "$remark${if (remark.isNotEmpty()) "\n" else ""}${String.format("%s %d %s", CoreHelper.getString(R.string.estimated_duration), note.estimatedDuration, CoreHelper.getString(note.durationType.toResourceId()))}"
                    }

                    if (!note.remark.isNullOrEmpty()) {
                        remark = "$remark${if (remark.isNotEmpty()) "\n" else ""}${note.remark}"
                    }

                    true
                }
                else -> false
            }

            detailsReportImage.setImageResource(note.type.toResourceId())
            detailsReportText.text = CoreHelper.getString(note.type.toStringId())
            detailsReportText.setTextColor(CoreHelper.getColor(if (alert) R.color.alert_text_color else R.color.text_color))

            // The unavailable fuel icons are shown only for that note type, and only when it lists
            // at least one fuel.
            if (note.type == NoteType.UNAVAILABILITY_OF_FUELS && !note.unavailableFuelTypes.isNullOrEmpty()) {
                detailsReportRecyclerView.adapter = FuelTypeRecyclerAdapter(requireContext(), FuelTypeAdapterMode.IMAGE, note.unavailableFuelTypes!!, null)
                detailsReportRecyclerView.visibility = View.VISIBLE
            } else {
                detailsReportRecyclerView.visibility = View.GONE
            }
        } else {
            detailsReportImage.setImageResource(R.drawable.reports_nothing_to_report)
            detailsReportText.text = CoreHelper.getString(R.string.nothing_to_report)
            detailsReportText.setTextColor(CoreHelper.getColor(R.color.text_color))
            detailsReportRecyclerView.visibility = View.GONE
        }

        if (remark.isNotBlank()) {
            detailsReportMessageText.text = remark
            detailsReportMessageText.visibility = View.VISIBLE
        } else {
            detailsReportMessageText.visibility = View.GONE
        }
    }

    /**
     * Runs after a save succeeds without a conflict. Utilities.confirm marks the property as
     * confirmed on the pin, and then the matching button's enabled state, alpha, and the log text
     * or grid are recomputed from the updated pin.
     */
    private fun updateConfirmButtons(pushPin: StationPushPin, propertyType: PropertyType) {
        when(propertyType) {
            PropertyType.REPORT -> {
                Utilities.confirm(pushPin.note, pushPin)
                reportConfirmButton.isEnabled = Utilities.canConfirm(pushPin.note, pushPin.valueLogs)
                reportConfirmButton.alpha = if (reportConfirmButton.isEnabled) 1f else 0.5f

                val count = Utilities.getLogCount(pushPin.note, pushPin.valueLogs)
                if (count > 0u) {
                    reportCountText.text = count.toString()
                    reportCountText.visibility = View.VISIBLE
                } else {
                    reportCountText.visibility = View.GONE
                }

                reportLogText.text = Utilities.getLogText(pushPin.note, pushPin.valueLogs)
            }
            PropertyType.FUEL_PRICES -> {
                Utilities.confirm(pushPin.fuelPrices)
                fuelsConfirmButton.isEnabled = Utilities.canConfirm(pushPin.fuelPrices)
                fuelsConfirmButton.alpha = if (fuelsConfirmButton.isEnabled) 1f else 0.5f
                fuelsRecyclerView.adapter?.notifyDataSetChanged()
            }
            PropertyType.OPENING_HOURS -> {
                Utilities.confirm(pushPin.openingHours, pushPin)
                openingHoursConfirmButton.isEnabled = Utilities.canConfirm(pushPin.openingHours, pushPin.openingHoursLogs)
                openingHoursConfirmButton.alpha = if (openingHoursConfirmButton.isEnabled) 1f else 0.5f
                openingHoursLogText.text = Utilities.getLogText(pushPin.openingHours, pushPin.openingHoursLogs)
            }
            PropertyType.PAYMENT -> {
                val payments = Utilities.getPayments(pushPin.payment)
                Utilities.confirm(payments, pushPin)
                paymentsConfirmButton.isEnabled = Utilities.canConfirm(payments, pushPin.valueLogs)
                paymentsConfirmButton.alpha = if (paymentsConfirmButton.isEnabled) 1f else 0.5f
                paymentsLogText.text = Utilities.getLogText(payments, pushPin.valueLogs)
            }
            PropertyType.SERVICE -> {
                val services = Utilities.getServices(pushPin.service)
                Utilities.confirm(services, pushPin)
                servicesConfirmButton.isEnabled = Utilities.canConfirm(services, pushPin.valueLogs)
                servicesConfirmButton.alpha = if (servicesConfirmButton.isEnabled) 1f else 0.5f
                servicesLogText.text = Utilities.getLogText(services, pushPin.valueLogs)
            }
            PropertyType.INFORMATION -> {
                val key = ValueType.INFORMATION
                Utilities.confirm(key, pushPin)
                informationConfirmButton.isEnabled = Utilities.canConfirm(key.key, pushPin.valueLogs)
                informationConfirmButton.alpha = if (informationConfirmButton.isEnabled) 1f else 0.5f
                informationLogText.text = Utilities.getLogText(key.key, pushPin.valueLogs, false)
            }
            else -> {}
        }
    }

    /**
     * Hides the section's parent when there are no items or no columns. Otherwise it changes the
     * span count of an existing layout manager, which must be a GridLayoutManager, or creates one.
     * It then sets the adapter and shows the parent.
     */
    private fun bindGridAdapter(recyclerView: RecyclerView, adapter: RecyclerView.Adapter<*>, columnCount: Int) {
        if (adapter.itemCount > 0 && columnCount > 0) {
            if (recyclerView.layoutManager != null) {
                val gridLayoutManager = recyclerView.layoutManager as GridLayoutManager
                gridLayoutManager.spanCount = columnCount
            } else {
                recyclerView.layoutManager = GridLayoutManager(context, columnCount)
            }
            recyclerView.adapter = adapter
            (recyclerView.parent as View).visibility = View.VISIBLE
        } else {
            (recyclerView.parent as View).visibility = View.GONE
        }
    }

    /**
     * Lifts bottomLayout by the strip height less small_margin over 100 ms. For example, with a
     * height of 300 and a margin of 8, translationY becomes -292.
     */
    private fun smoothScrollToSwipeHeight() {
        ObjectAnimator.ofFloat(
            bottomLayout,
            "translationY",
            -swipeRecyclerView.height.toFloat() + requireContext().resources.getDimension(R.dimen.small_margin)
        ).apply {
            interpolator = AccelerateDecelerateInterpolator()
            duration = 100
            start()
        }
    }

    /**
     * Only logs the request code, the result code and any "note" extra.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.v(logTag, "requestCode: $requestCode - resultCode: $resultCode - note: ${data?.getStringExtra("note")}")
    }
}
