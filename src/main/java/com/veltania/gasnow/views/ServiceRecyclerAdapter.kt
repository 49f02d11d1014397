/*
 * Shows an array of services as a grid of equal-width cells, either as plain images or as
 * toggleable selection items. The cell width is computed once from the screen width and a column
 * count; onCreateViewHolder applies it, and in image mode onBindViewHolder uses the column count
 * to place dividers. In the selection modes a click toggles membership in the caller's
 * selectedServices set, logs an analytics event, redraws the cell and then runs the callback. In
 * those modes selectedServices must be non-null and the context must implement ActivityAnalytics.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veltania.gasnow.R
import com.veltania.gasnow.entities.Service
import com.veltania.gasnow.utilities.ActivityAnalytics
import com.veltania.gasnow.utilities.Analytics

import kotlin.math.ceil
import kotlin.math.roundToInt

class ServiceRecyclerAdapter(private val context: Context, private val mode: ServiceAdapterMode,
                             private val services: Array<Service>,
                             private val selectedServices: MutableSet<Service>? = null,
                             val callback: (()->Unit)? = null) :
    RecyclerView.Adapter<ServiceRecyclerAdapter.ItemViewHolder>() {

    /**
     * Every lookup except serviceImage is lazy and nullable because the image and selection
     * layouts hold different views; serviceImage is looked up eagerly because both layouts contain
     * it.
     */
    class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val serviceDivider: View? by lazy { v.findViewById(R.id.service_divider) }
        val serviceImage: ImageView = v.findViewById(R.id.service_image)
        val serviceLayout: LinearLayout? by lazy { v.findViewById(R.id.service_layout) }
        val serviceText: TextView? by lazy { v.findViewById(R.id.service_text) }
        val selectedButton: ImageButton? by lazy { v.findViewById(R.id.selected_button) }
    }

    private val inflater = LayoutInflater.from(context)

    /**
     * Image mode leaves a large_margin on each side, so 1080 px with a 32 px margin gives 1016 px;
     * the selection modes use the full screen width.
     */
    private val width by lazy {
        val metrics = context.resources.displayMetrics
        when (mode) {
            ServiceAdapterMode.IMAGE -> metrics.widthPixels - 2 * context.resources.getDimension(R.dimen.large_margin).toInt()
            ServiceAdapterMode.SELECTION -> metrics.widthPixels
            ServiceAdapterMode.EDIT_SELECTION -> metrics.widthPixels
        }
    }

    // Spreads the items evenly over the fewest rows that fit the available width
    val columnCount: Int by lazy {
        // For example, a width of 1000 and an item size of 200 give 5 desired columns; 7 items
        // then need ceil(7/5) = 2 rows, and 7/2 = 3.5 rounds to 4 columns.
        if (itemCount > 0) {
            val desiredColCount = width / context.resources.getDimension(R.dimen.item).toInt()
            val dcri = ceil(itemCount.toFloat() / desiredColCount)
            (itemCount / dcri).roundToInt()
        } else {
            1
        }
    }

    /**
     * In the selection modes the callback runs once at construction, before any click, and again
     * after every toggle.
     */
    init {
        when (mode) {
            ServiceAdapterMode.SELECTION, ServiceAdapterMode.EDIT_SELECTION -> callback?.invoke()
            else -> { }
        }
    }

    /**
     * Throws ClassCastException if the context does not implement ActivityAnalytics.
     */
    private fun getActivityAnalytics(): ActivityAnalytics = context as ActivityAnalytics

    /**
     * Mutates the set passed in by the caller, so the caller sees the change without any copy. The
     * cell is redrawn here directly instead of going through notifyItemChanged.
     */
    private fun onServiceClicked(service: Service, holder: ItemViewHolder, serviceImageLayout: FrameLayout, view: View) {
        val isSelection = mode == ServiceAdapterMode.SELECTION

        if (selectedServices!!.contains(service)) {
            // SELECTION logs the filter events, while EDIT_SELECTION logs the plain add and remove
            // service events.
            getActivityAnalytics().analytics.logEvent(if (isSelection) Analytics.Event.REMOVE_FILTER_SERVICE else Analytics.Event.REMOVE_SERVICE, service.toCode())
            selectedServices.remove(service)
            holder.selectedButton?.visibility = View.GONE
            holder.serviceImage.setImageResource(service.toResourceId(false))
            serviceImageLayout.setBackgroundResource(R.drawable.circle_border)
        } else {
            getActivityAnalytics().analytics.logEvent(if (isSelection) Analytics.Event.ADD_FILTER_SERVICE else Analytics.Event.ADD_SERVICE, service.toCode())
            selectedServices.add(service)
            holder.selectedButton?.visibility = View.VISIBLE
            holder.serviceImage.setImageResource(service.toResourceId(true))
            serviceImageLayout.setBackgroundResource(R.drawable.circle_active_border)
        }

        callback?.invoke()
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val service = services[position]

        when (mode) {
            ServiceAdapterMode.IMAGE -> {
                holder.serviceImage.setImageResource(service.toResourceId(false))
                // Hides the divider after the last cell of each row; with 4 columns, positions 3,
                // 7 and 11 give (position + 1) % 4 == 0.
                holder.serviceDivider?.visibility =
                when ((position + 1) % columnCount) {
                    0 -> View.GONE
                    else -> View.VISIBLE
                }
            }
            ServiceAdapterMode.SELECTION, ServiceAdapterMode.EDIT_SELECTION -> {
                // Assumes the image sits directly inside a FrameLayout that carries the round
                // border.
                val serviceImageLayout = holder.serviceImage.parent as FrameLayout
                // The listener is replaced on every bind, so a recycled holder always toggles the
                // service it currently shows.
                holder.serviceLayout?.setOnClickListener { v -> onServiceClicked(service, holder, serviceImageLayout, v) }
                // Selection state comes only from the shared set, so a rebind after scrolling
                // reflects any earlier toggles.
                val selected = selectedServices!!.contains(service)
                holder.serviceImage.setImageResource(service.toResourceId(selected))
                holder.serviceText?.setText(service.toStringId())
                holder.selectedButton?.visibility = if (selected) View.VISIBLE else View.GONE
                serviceImageLayout.setBackgroundResource(if (selected) R.drawable.circle_active_border else R.drawable.circle_border)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val layoutId = when (mode) {
            ServiceAdapterMode.IMAGE -> R.layout.service_item_view
            ServiceAdapterMode.SELECTION, ServiceAdapterMode.EDIT_SELECTION -> R.layout.service_selection_view
        }

        val view = inflater.inflate(layoutId, parent, false)
        // Each cell gets an equal share of the row, for example 1000 / 4 = 250 px.
        view.layoutParams.width = (width / columnCount)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int = services.size
}
