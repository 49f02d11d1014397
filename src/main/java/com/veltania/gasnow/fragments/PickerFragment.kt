/*
 * Shows a list of picker items as a sheet that slides up from the bottom and reports the chosen
 * index once through the callback when it is removed. Padding the content by the view's height
 * places it below the visible area, and scrolling the scroll view up to expandedScrollY reveals
 * it. Any way of dismissing it works the same way: a pick, a touch above the sheet, or a downward
 * fling that stops short sets dismissPending and scrolls back to 0. Reaching 0 then calls finish,
 * which removes the fragment and invokes the callback with selectedIndex.
 */
package com.veltania.gasnow.fragments

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.PickerItem
import com.veltania.gasnow.utilities.getViewHeight
import com.veltania.gasnow.views.GripLayout
import com.veltania.gasnow.views.PickerRecyclerAdapter
import com.veltania.gasnow.views.ScrollViewEx
import kotlin.math.min

class PickerFragment(private val pickerItems: List<PickerItem>, callback: (Int) -> Unit) : Fragment() {

    /**
     * Set to null once invoked, so the callback runs at most once and any later finish call
     * returns early.
     */
    private var callback: ((Int) -> Unit)? = callback

    /** For the fragment manager's re-creation of a shown picker: no items, and a pick goes nowhere. */
    constructor() : this(emptyList(), {})

    private lateinit var gripLayout: GripLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var scrollView: ScrollViewEx
    private lateinit var contentLayout: FrameLayout

    private var expandedScrollY: Int = 0
    /**
     * Stays -1 if the sheet is dismissed without a pick, and that -1 is what the callback then
     * receives.
     */
    private var selectedIndex = -1

    /**
     * Marks that a scroll back to the top is under way, so reaching scrollY 0 ends the picker.
     */
    private var dismissPending = false
    private var dismissed = false

    var orientation = Configuration.ORIENTATION_PORTRAIT
        set(value) {
            field = value
            Log.v(TAG, "Orientation: $value")
            // Reposition only after the next layout with a nonzero size, because positionContent
            // reads view heights that change with rotation.
            view?.run {
                viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (measuredWidth > 0 && measuredHeight > 0) {
                            viewTreeObserver.removeOnGlobalLayoutListener(this)

                            positionContent()
                        }
                    }
                })
            }
        }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.picker_fragment, container, false)
        gripLayout = view.findViewById<GripLayout>(R.id.grip_layout)
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        scrollView = view.findViewById<ScrollViewEx>(R.id.scroll_view)
        contentLayout = view.findViewById(R.id.content_layout)

        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Measured sizes are 0 until the first layout, so positioning waits for it and
                // then removes the listener to run only once.
                if ((contentLayout.measuredWidth > 0) && (contentLayout.measuredHeight > 0)) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    positionContent()
                }
            }
        })

        scrollView.onScrollListener = (object : ScrollViewEx.OnScrollListener {
            override fun onScroll(y: Int) {
                val nowY = scrollView.scrollY
                // Ends the picker as soon as the scroll toward the top, begun by a dismiss,
                // reaches 0.
                if (dismissPending && (nowY == 0)) {
                    finish()
                }
            }

            override fun onEndScroll(direction: Int, deltaY: Int) {
                val nowY = scrollView.scrollY
                if (direction == ScrollViewEx.DIRECTION_DOWN) {
                    if (nowY == 0) {
                        finish()
                    } else if (nowY < expandedScrollY) {
                        dismissPending = true
                        scrollView.post {
                            scrollToTop(this@PickerFragment)
                        }
                    }
                }
            }
        })

        // A touch above the visible content dismisses the picker
        scrollView.setOnTouchListener { _, event ->

            val y = event.y
            val nowY = scrollView.scrollY
            val topY = context.getViewHeight() - y
            // With view height 2000 and scrollY 800, the sheet covers y 1200 and below. A touch at
            // y 1000 gives topY 1000 > 800 and dismisses, while y 1500 gives 500 and does not.
            val result = topY > nowY
            if (result) {
                dismissPending = true
                scrollView.post {
                    scrollToTop(this@PickerFragment)
                }
            }
            // True consumes the touch. False lets the scroll view handle it as a normal scroll.
            result
        }

        val selectListener = object : (Int) -> Unit {
            override fun invoke(index: Int) {
                selectedIndex = index
                dismissPending = true

                scrollView.post {
                    scrollToTop(this@PickerFragment)
                }
            }
        }
        recyclerView.adapter = PickerRecyclerAdapter(requireContext(), pickerItems, selectListener)

        return view
    }

    internal fun positionContent() {
        val context = context ?: return

        // Top padding equal to the view height keeps the content just below the visible area while
        // scrollY is 0.
        contentLayout.setPadding(0, context.getViewHeight(), 0, 0)

        val maxY = (requireContext().getViewHeight() * 0.6).toInt()
        // With view height 2000, maxY is 1200. A grip layout 800 tall gives 800, so the sheet
        // never covers more than 60% of the view.
        expandedScrollY = min(maxY, gripLayout.height)

        // Posted so the scroll starts after the padding change has been laid out.
        scrollView.post {
            scrollToExpanded(this@PickerFragment)
        }
    }

    fun finish() {
        if (dismissed) {
            return
        }

        if (callback == null) {
            return
        }

        val fragmentManager = parentFragmentManager
        // Returns without setting dismissed, so a later scroll event can call finish again.
        if (fragmentManager.isStateSaved) {
            return
        }

        // Removal is committed before the callback runs, and dismissed blocks a second removal.
        fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        dismissed = true

        callback?.invoke(selectedIndex)
        callback = null
    }

    companion object {
        private val TAG = PickerFragment::class.java.simpleName

        private fun scrollToTop(fragment: PickerFragment) {
            fragment.run {
                scrollView.smoothScrollTo(0, 0)
            }
        }

        private fun scrollToExpanded(fragment: PickerFragment) {
            fragment.run {
                scrollView.smoothScrollTo(0, expandedScrollY)
            }
        }
    }
}
