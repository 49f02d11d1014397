/*
 * Shows gas stations in three tabbed lists (cheapest, closest, favorites), each in its own
 * RecyclerView backed by a GasStationRecyclerAdapter. show() filters pushPins, builds the
 * price-sorted and distance-sorted lists, rebuilds the adapters in update() and then restores the
 * tab stored in ApplicationSettings.listIndex. selectedIndex is the state shared by tab switching,
 * ad pausing and hide(). One scroll listener on all three lists slides the header in and out and
 * loads or releases banner ads, but only for the selected list. The owner must assign the lateinit
 * callbacks and pin lists before show(), and show() also injects fuel type buttons next to the
 * parent container's context_button.
 */
package com.veltania.gasnow.fragments

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.activities.MapActivity
import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.entities.StationPushPin
import com.veltania.gasnow.utilities.AdManager
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.Utilities
import com.veltania.gasnow.utilities.dpToPx
import com.veltania.gasnow.views.EndOffsetItemDecoration
import com.veltania.gasnow.views.GasStationAdapterMode
import com.veltania.gasnow.views.GasStationRecyclerAdapter
import kotlin.math.max
import kotlin.math.min

class ListFragment : Fragment() {

    companion object {
        private val TAG = ListFragment::class.java.simpleName
    }

    private lateinit var contentLayout: FrameLayout
    private lateinit var headerLayout: LinearLayout
    private lateinit var titleLayout: FrameLayout
    private lateinit var tabLayout: ConstraintLayout
    private lateinit var cheapestButton: Button
    private lateinit var closestButton: Button
    private lateinit var favoriteButton: Button
    private lateinit var horizontalSeparator: View

    internal lateinit var cheapestRecyclerView: RecyclerView
    internal lateinit var closestRecyclerView: RecyclerView
    internal lateinit var favoriteRecyclerView: RecyclerView

    /**
     * Indexed 0 cheapest, 1 closest, 2 favorites, the same numbering used by selectedIndex,
     * selectTab and ApplicationSettings.listIndex.
     */
    private lateinit var recyclerViews: Array<RecyclerView>
        
    /**
     * Null until the first show(). update() does nothing while it is null, so no adapters exist
     * before then.
     */
    private var cheapestPushPins: List<StationPushPin>? = null
    private lateinit var closestPushPins: List<StationPushPin>

    lateinit var onHide: () -> Unit
    lateinit var onRefresh: () -> Unit
    lateinit var onSelect: (StationPushPin) -> Unit

    lateinit var pushPins: List<StationPushPin>
    lateinit var favoritePushPins: List<StationPushPin>
    /**
     * Measured header height in pixels. updateLayout uses it as the top padding of every list,
     * hideHeader as the slide distance, and the scroll listener as the offset below which the
     * header is always shown.
     */
    private var headerHeight: Int = 0
    /**
     * Sum of dy since the last drag began, reset to zero on SCROLL_STATE_DRAGGING, so the header
     * threshold is measured per gesture.
     */
    private var scrollDelta: Int = 0

    /**
     * Starts at -1 so that the first layout pass always applies the orientation setup in
     * updateLayout.
     */
    private var orientation: Int = -1
    /**
     * -1 means no tab is selected. pauseAds then does nothing, and the next selectTab call can't
     * hit its same-index early return.
     */
    private var selectedIndex: Int = -1
    private var headerVisible: Boolean = true

    /**
     * Starts true so that the first show() goes ahead.
     */
    private var hidden: Boolean = true
    var isItinerary: Boolean = false

    /**
     * dx and dy default to Int.MIN_VALUE, which marks a call that did not come from a scroll.
     * Banners inside the visible range load, banners one item beyond it are left alone, and
     * banners further out are released. Example: visible 5..9, scrolling down, so the range
     * becomes 5..11. Banners at 5..11 load, 4 and 12 are untouched, and those at 3 or below and 13
     * or above get updateView(false).
     */
    private fun updateAdVisibility(recyclerView: RecyclerView, dx: Int = Int.MIN_VALUE, dy: Int = Int.MIN_VALUE) {
        if (hidden || !AdManager.instance.isActive) {
            return
        }

        // Scrolls of lists that are not the selected tab are ignored, because recyclerIndex won't
        // equal selectedIndex.
        val recyclerIndex = when (recyclerView) {
            cheapestRecyclerView -> 0
            closestRecyclerView -> 1
            favoriteRecyclerView -> 2
            else -> -1
        }

        if (recyclerIndex != selectedIndex) {
            return
        }

        val adapter = recyclerView.adapter as GasStationRecyclerAdapter
        val items = adapter.getItems()

        // If the list has no layout manager, both indices stay 0, so only the first item is
        // treated as visible.
        var firstVisibleItemIndex = 0
        var lastVisibleItemIndex = 0
        (recyclerView.layoutManager as LinearLayoutManager?)?.let {
            firstVisibleItemIndex = it.findFirstVisibleItemPosition()
            lastVisibleItemIndex = it.findLastVisibleItemPosition()
        }

        // The find*VisibleItemPosition calls return -1 when nothing is laid out, for example with
        // an empty list.
        if (firstVisibleItemIndex < 0 || lastVisibleItemIndex < 0) {
            return
        }

        // Widen the range by two items in the scroll direction
        if (dx != Int.MIN_VALUE && dy != Int.MIN_VALUE) {
            if (dy < 0) {
                firstVisibleItemIndex -= 2
                firstVisibleItemIndex = max(firstVisibleItemIndex, 0)
            } else {
                lastVisibleItemIndex += 2
                lastVisibleItemIndex = min(lastVisibleItemIndex, items.size)
            }
        } else {
            // Without scroll direction the range is not widened, only capped.
            lastVisibleItemIndex = min(lastVisibleItemIndex, items.size)
        }

        for ((index, item) in items.withIndex()) {
            if (item is AdManager.BannerModel) {
                when {
                    index < firstVisibleItemIndex - 1 || index > lastVisibleItemIndex + 1 -> item.updateView(false)
                    index < firstVisibleItemIndex || index > lastVisibleItemIndex -> {
                    }
                    else -> if (!item.isPending) {
                        item.loadView()
                    }
                }
            }
        }
    }

    /**
     * Calls updateView(true) on each banner of the currently selected list and then cleans up its
     * adapter. selectTab calls it before changing selectedIndex, so it acts on the outgoing tab.
     */
    private fun pauseAds() {
        if (!AdManager.instance.isActive || selectedIndex == -1) {
            return
        }

        val adapter = recyclerViews[selectedIndex].adapter as GasStationRecyclerAdapter

        for (item in adapter.getItems()) {
            if (item is AdManager.BannerModel) {
                item.updateView(true)
            }
        }

        adapter.cleanUp()
    }

    /**
     * All adapters are cleaned up first. If the fragment state is already saved, it returns before
     * the transaction and leaves hidden false, so a later hide() runs again.
     */
    fun hide() {
        if (hidden) {
            return
        }

        for (recyclerView in recyclerViews) {
            (recyclerView.adapter as GasStationRecyclerAdapter).cleanUp()
        }

        if (parentFragmentManager.isStateSaved) {
            return
        }

        (activity as MapActivity).analytics.setScreen(Analytics.Screen.DEFAULT)
        parentFragmentManager.beginTransaction().hide(this).commitAllowingStateLoss()
        ((view?.parent) as? FragmentContainerView)?.visibility = View.GONE
        hidden = true
        // Resetting selectedIndex lets the next show() reselect and re-animate even the same tab.
        selectedIndex = -1
        onHide()
    }

    /**
     * Slides the header up by its measured height over 100 ms. The headerVisible flag stops
     * repeated scroll events from restarting the animation.
     */
    private fun hideHeader() {
        if (!headerVisible) {
            return
        }

        val animation = ObjectAnimator.ofFloat(headerLayout, "translationY", -headerHeight.toFloat())
        animation.interpolator = AccelerateDecelerateInterpolator()
        animation.duration = 100
        animation.start()

        headerVisible = false
    }

    private fun onBackClicked(view: View) {
        hide()
    }

    private fun onCheapestClicked(view: View) {
        selectTab(0)
    }

    private fun onClosestClicked(view: View) {
        selectTab(1)
    }

    private fun onFavoriteClicked(view: View) {
        selectTab(2)
    }

    /**
     * All lists start GONE, and selectTab makes exactly one of them visible. The header's global
     * layout listener is never removed, so updateLayout runs on every layout pass and keeps the
     * list padding matched to the header height.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.list_fragment, container, false)
        
        contentLayout = view.findViewById(R.id.content_layout)
        headerLayout = view.findViewById(R.id.header_layout)
        titleLayout = view.findViewById(R.id.title_layout)
        tabLayout = view.findViewById(R.id.tab_layout)
        val backButton = view.findViewById<ImageButton>(R.id.back_button)
        cheapestButton = view.findViewById(R.id.cheapest_button)
        closestButton = view.findViewById(R.id.closest_button)
        favoriteButton = view.findViewById(R.id.favorite_button)
        horizontalSeparator = view.findViewById(R.id.horizontal_separator)

        cheapestRecyclerView = view.findViewById(R.id.cheapest_recycler_view)
        closestRecyclerView = view.findViewById(R.id.closest_recycler_view)
        favoriteRecyclerView = view.findViewById(R.id.favorite_recycler_view)
        
        cheapestRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        cheapestRecyclerView.addItemDecoration(EndOffsetItemDecoration(context.dpToPx(20)))
        closestRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        closestRecyclerView.addItemDecoration(EndOffsetItemDecoration(context.dpToPx(20)))
        favoriteRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        favoriteRecyclerView.addItemDecoration(EndOffsetItemDecoration(context.dpToPx(20)))

        cheapestRecyclerView.visibility = View.GONE
        closestRecyclerView.visibility = View.GONE
        favoriteRecyclerView.visibility = View.GONE

        headerLayout.viewTreeObserver.addOnGlobalLayoutListener {
            updateLayout()
        }

        recyclerViews = arrayOf(cheapestRecyclerView, closestRecyclerView, favoriteRecyclerView)
        
        backButton.setOnClickListener { onBackClicked(it) }
        cheapestButton.setOnClickListener { onCheapestClicked(it) }
        closestButton.setOnClickListener { onClosestClicked(it) }
        favoriteButton.setOnClickListener { onFavoriteClicked(it) }

        // One listener instance serves all three lists, so scrollDelta is shared between them.
        // When a list comes to rest (IDLE), its adapter refreshes.
        val onScrollListener = object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        val adapter = recyclerView.adapter as GasStationRecyclerAdapter
                        adapter.update()
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING -> scrollDelta = 0
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateAdVisibility(recyclerView, dx, dy)
                super.onScrolled(recyclerView, dx, dy)

                // While the content offset is less than the header height, the header stays shown.
                // Past that point the header hides once a downward drag adds up to more than 100
                // dp, and shows again after the same amount upward. At density 3, for example,
                // that threshold is 300 px of dy.
                val scrollOffset = recyclerView.computeVerticalScrollOffset()

                scrollDelta += dy

                if (scrollOffset < headerHeight) {
                    showHeader()
                } else if (Math.abs(scrollDelta) > context.dpToPx(100)) {
                    if (scrollDelta > 0) {
                        hideHeader()
                    } else {
                        showHeader()
                    }
                }
            }
        }

        cheapestRecyclerView.addOnScrollListener(onScrollListener)
        closestRecyclerView.addOnScrollListener(onScrollListener)
        favoriteRecyclerView.addOnScrollListener(onScrollListener)

        return view
    }

    override fun onPause() {
        super.onPause()

        pauseAds()
    }

    /**
     * If the fragment state is already saved, the container is made visible but no transaction
     * runs, and hidden stays true.
     */
    fun show() {
        if (!hidden) {
            return
        }

        ((view?.parent) as? FragmentContainerView)?.visibility = View.VISIBLE

        if (parentFragmentManager.isStateSaved) {
            return
        }

        parentFragmentManager.beginTransaction().show(this).commitAllowingStateLoss()
        setupFuelTypeButtons()
        hidden = false

        // Only the first element of the pair returned by Utilities.isFiltered decides whether a
        // pin is kept.
        val filteredPushPins = pushPins.filter { p -> Utilities.isFiltered(p).first }

        // Pins with no price, or a price of 0.0001 or less, are left out of the cheapest list
        // only. The closest list keeps every filtered pin.
        cheapestPushPins = filteredPushPins.filter { p -> p.fuelPrice != null && p.fuelPrice!!.price > 0.0001 }
            .sortedWith(StationPushPin.PriceComparator())

        closestPushPins = filteredPushPins.sortedWith(StationPushPin.DistanceComparator())
        
        // update() must run before selectTab, because selectTab casts the selected list's adapter
        // to GasStationRecyclerAdapter, and that cast fails while no adapter is set.
        update()

        selectTab(ApplicationSettings.listIndex)

        // The restored tab's adapter is refreshed again after 500 ms. listIndex is read when the
        // delayed block runs, so a tab chosen during the delay is the one that gets refreshed.
        val handler = Handler(Looper.getMainLooper())

        handler.postDelayed({
            val adapter = recyclerViews[ApplicationSettings.listIndex].adapter

            if (adapter is GasStationRecyclerAdapter) {
                adapter.update()
            }
        }, 500)
    }

    /**
     * Slides the header back to translationY 0 over 100 ms, and does nothing if it is already
     * visible.
     */
    private fun showHeader() {
        if (headerVisible) {
            return
        }

        val animation = ObjectAnimator.ofFloat(headerLayout, "translationY", 0f)
        animation.interpolator = AccelerateDecelerateInterpolator()
        animation.duration = 100
        animation.start()

        headerVisible = true
    }

    /**
     * Replaces all three adapters with new ones built from the current lists, in ITINERARY_LIST
     * mode when isItinerary is set. It then waits for a layout pass in which contentLayout has a
     * non-zero size, removes that one-shot listener, and posts a scroll to the top of each list.
     * It is called from show(), from updateLayout on an orientation change, and from
     * onFuelTypeChosen.
     */
    private fun update() {
        cheapestPushPins?.let { p ->
            val adapterMode = if (isItinerary) GasStationAdapterMode.ITINERARY_LIST else GasStationAdapterMode.LIST
            cheapestRecyclerView.adapter = GasStationRecyclerAdapter(context, adapterMode, p, onSelect)
            closestRecyclerView.adapter = GasStationRecyclerAdapter(context, adapterMode, closestPushPins, onSelect)
            favoriteRecyclerView.adapter = GasStationRecyclerAdapter(context, adapterMode, favoritePushPins, onSelect)

            val view = contentLayout

            val listener = object: ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (view.measuredWidth > 0 && view.measuredHeight > 0) {
                        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        cheapestRecyclerView.post { cheapestRecyclerView.scrollToPosition(0) }
                        closestRecyclerView.post { closestRecyclerView.scrollToPosition(0) }
                        favoriteRecyclerView.post { favoriteRecyclerView.scrollToPosition(0) }
                    }
                }
            }

            view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        }
    }

    /**
     * An unknown index is reported to analytics as the cheapest screen. The new list slides in
     * from the left when moving to a higher index and from the right when moving to a lower one.
     * Coming from -1 it always slides in from the left.
     */
    private fun selectTab(index: Int) {
        if (index == selectedIndex) {
            return
        }

        val analytics = (activity as MapActivity).analytics

        analytics.setScreen(when (index) {
            0 -> Analytics.Screen.LIST_CHEAPEST
            1 -> Analytics.Screen.LIST_CLOSEST
            2 -> Analytics.Screen.LIST_FAVORITES
            else -> Analytics.Screen.LIST_CHEAPEST
        })

        setTabSelected(selectedIndex, false)
        setTabSelected(index, true)

        val selectedRecyclerView = recyclerViews[index]

        selectedRecyclerView.visibility = View.VISIBLE

        val viewToAnimate = selectedRecyclerView.parent as View
        viewToAnimate.bringToFront()

        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_PARENT,
            if (index > selectedIndex) -1f else 1f,
            Animation.RELATIVE_TO_PARENT,
            0f,
            Animation.RELATIVE_TO_PARENT,
            0f,
            Animation.RELATIVE_TO_PARENT,
            0f)

        animation.duration = 100
        animation.interpolator = AccelerateDecelerateInterpolator()
        viewToAnimate.startAnimation(animation)

        // This must run while selectedIndex still holds the old tab, so that the outgoing list's
        // ads are paused before that list is hidden.
        pauseAds()

        if (selectedIndex != -1) {
            recyclerViews[selectedIndex].visibility = View.GONE
        }
        
        selectedIndex = index
        // Persisting the index is what lets show() reopen the same tab next time.
        ApplicationSettings.listIndex = index

        // Called without dx and dy, so only the visible range gets its ads loaded, with no
        // widening.
        updateAdVisibility(selectedRecyclerView)

        (selectedRecyclerView.adapter as GasStationRecyclerAdapter).update()
    }

    /**
     * Indices outside 0..2 are ignored, so the setTabSelected(-1, false) call on the first
     * selection does nothing.
     */
    private fun setTabSelected(index: Int, selected: Boolean) {
        when (index) {
            0 -> cheapestButton.isSelected = selected
            1 -> closestButton.isSelected = selected
            2 -> favoriteButton.isSelected = selected
        }
    }

    /**
     * Runs on every header layout pass, and does nothing once the fragment has no context. Only on
     * an orientation change does it lay the header out vertically with the separator (portrait) or
     * horizontally with equal weights (otherwise), reassign the layout params so they take effect,
     * and rebuild the adapters.
     */
    private fun updateLayout() {
        context?.let {
            val currentOrientation = it.resources.configuration.orientation

            if (currentOrientation != orientation) {
                orientation = currentOrientation

                val titleLayoutParams = titleLayout.layoutParams as LinearLayout.LayoutParams
                val tabLayoutParams = tabLayout.layoutParams as LinearLayout.LayoutParams

                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    headerLayout.orientation = LinearLayout.VERTICAL
                    titleLayoutParams.weight = 0f
                    tabLayoutParams.weight = 0f
                    horizontalSeparator.visibility = View.VISIBLE
                } else {
                    headerLayout.orientation = LinearLayout.HORIZONTAL
                    titleLayoutParams.weight = 1f
                    tabLayoutParams.weight = 1f
                    horizontalSeparator.visibility = View.GONE
                }

                titleLayout.layoutParams = titleLayoutParams
                tabLayout.layoutParams = tabLayoutParams

                update()
            }

            // Every pass re-reads the header height and pads each list's top by it, so the first
            // row starts below the header that overlays the lists.
            headerHeight = headerLayout.height

            cheapestRecyclerView.setPadding(0, headerHeight, 0, 0)
            closestRecyclerView.setPadding(0, headerHeight, 0, 0)
            favoriteRecyclerView.setPadding(0, headerHeight, 0, 0)
        }
    }

    /**
     * Adds one hidden ImageButton for each of the vehicle's first six fuel types to the
     * context_button's parent, copying the main button's layout params, padding, background and
     * scale type. It then replaces the main button's click listener with the menu toggle. If the
     * parent container is absent, nothing happens.
     */
    private fun setupFuelTypeButtons() {
        val container = view?.parent as? FragmentContainerView ?: return

        val mainButton = container.findViewById<ImageButton>(R.id.context_button)
        val layout = mainButton.parent as ViewGroup

        val fuelTypes = ApplicationSettings.vehicle.fuelTypes.take(6)
        val fuelTypeButtons = ArrayList<ImageButton>()

        // If the menu is open, this runs whatever click listener is attached at that moment.
        // Otherwise it only sets the icon to the current fuel type.
        if (mainButton.isSelected) {
            mainButton.callOnClick()
        } else {
            mainButton.setImageResource(ApplicationSettings.vehicle.fuelType.toResourceId())
        }

        for (fuelType in fuelTypes) {
            val button = ImageButton(container.context)

            button.layoutParams = mainButton.layoutParams
            button.setPadding(mainButton.paddingStart, mainButton.paddingTop, mainButton.paddingEnd, mainButton.paddingBottom)
            button.background = mainButton.background
            button.scaleType = mainButton.scaleType
            button.visibility = View.GONE
            layout.addView(button)
            fuelTypeButtons.add(button)

            button.setImageResource(fuelType.toResourceId())
            button.setOnClickListener { onFuelTypeChosen(fuelType, this, mainButton, it) }
        }

        mainButton.setOnClickListener { toggleFuelTypeMenu(mainButton, fuelTypeButtons, container, it) }
    }

    /**
     * Assigning vehicles to itself makes that property's setter run after the current vehicle's
     * fuel type changes. The lists are then rebuilt by the same rules as in show(), and because
     * the main button is still selected, callOnClick closes the menu before onRefresh is called.
     */
    private fun onFuelTypeChosen(fuelType: FuelType, fragment: ListFragment, mainButton: ImageButton, view: View) {
        ApplicationSettings.vehicle.fuelType = fuelType
        ApplicationSettings.vehicles = ApplicationSettings.vehicles

        val filteredPushPins = fragment.pushPins.filter { p -> Utilities.isFiltered(p).first }

        fragment.cheapestPushPins = filteredPushPins.filter { p -> p.fuelPrice != null && p.fuelPrice!!.price > 0.0001 }
            .sortedWith(StationPushPin.PriceComparator())

        fragment.closestPushPins = filteredPushPins.sortedWith(StationPushPin.DistanceComparator())

        update()

        for (recyclerView in fragment.recyclerViews) {
            recyclerView.adapter?.notifyDataSetChanged()
        }

        mainButton.callOnClick()
        onRefresh()
    }

    /**
     * Opening the menu swaps in the down icon, rotates the button 180 degrees and slides fuel
     * button i down by (i + 1) times the button dimension. For a 48 px dimension, that is 48, 96
     * and so on.
     */
    private fun toggleFuelTypeMenu(mainButton: ImageButton, fuelTypeButtons: ArrayList<ImageButton>, container: FragmentContainerView, view: View) {
        if (!mainButton.isSelected) {
            mainButton.setImageResource(R.drawable.down_button)

            mainButton.animate().rotationBy(180f)
            mainButton.isSelected = true

            for (index in fuelTypeButtons.indices) {
                val fuelTypeButton = fuelTypeButtons[index]

                fuelTypeButton.visibility = View.VISIBLE
                fuelTypeButton.animate().translationY(
                    container.resources.getDimension(R.dimen.button) * (index + 1)
                )
            }
        } else {
            // Closing rotates another 180 degrees and slides the buttons back to 0. They are
            // hidden, and the fuel icon restored, only when the rotation ends.
            mainButton.isSelected = false

            val animation = mainButton.animate().rotationBy(180f)

            for (fuelTypeButton in fuelTypeButtons) {
                fuelTypeButton.animate().translationY(0f)
            }

            animation.setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) = Unit
                override fun onAnimationRepeat(animator: Animator) = Unit
                override fun onAnimationCancel(animator: Animator) = Unit

                override fun onAnimationEnd(animator: Animator) {
                    // If the menu was reopened before the rotation ended, isSelected is true again
                    // and the buttons are left visible.
                    if (!mainButton.isSelected) {
                        for (fuelTypeButton in fuelTypeButtons) {
                            fuelTypeButton.visibility = View.GONE
                        }

                        mainButton.setImageResource(ApplicationSettings.vehicle.fuelType.toResourceId())
                    }
                }
            })
        }
    }
}
