/*
 * Lays out payment methods in a grid whose cells share the available width, either as
 * image-and-text tiles or as toggleable selections. The mode chooses the layout, the width basis
 * and the per-item size that columnCount divides into; onCreateViewHolder then sets each cell to
 * width / columnCount. In the two selection modes a click adds or removes the payment in the
 * caller's selectedPayments set, logs an analytics event, redraws the check mark and border, and
 * calls the callback. The callback also runs once on construction.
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
import com.veltania.gasnow.entities.Payment
import com.veltania.gasnow.utilities.ActivityAnalytics
import com.veltania.gasnow.utilities.Analytics
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * selectedPayments and callback are used only by the selection modes, which need selectedPayments
 * to be a non-null mutable set.
 */
class PaymentRecyclerAdapter(
    private val context: Context,
    private val mode: PaymentAdapterMode,
    private val payments: Array<Payment>,
    private val selectedPayments: Set<Payment>? = null,
    val callback: (() -> Unit)? = null)
    : RecyclerView.Adapter<PaymentRecyclerAdapter.ItemViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        val paymentImage: ImageView = v.findViewById(R.id.payment_image)
        val paymentText: TextView = v.findViewById(R.id.payment_text)
        // These views are looked up lazily and typed nullable, so a layout lacking one yields null
        // and the ?. calls below skip it.
        val paymentDivider: View? by lazy { v.findViewById<View?>(R.id.payment_divider) }
        val paymentLayout: LinearLayout? by lazy { v.findViewById<LinearLayout?>(R.id.payment_layout) }
        val selectedButton: ImageButton? by lazy { v.findViewById<ImageButton?>(R.id.selected_button) }
    }

    init {

        // Invoke the callback in the selection modes.
        when(mode) {
            PaymentAdapterMode.EDIT_SELECTION,
            PaymentAdapterMode.SELECTION -> {
                // Runs the callback once at construction, for the initial selection, before any
                // click.
                callback?.invoke()
            }
            else -> { }
        }
    }

    /**
     * IMAGE_TEXT leaves a large margin on each side; the selection modes use the full screen
     * width. Computed once, on first use.
     */
    val width: Int by lazy {
        val metrics = context.resources.displayMetrics
        when(mode) {
            PaymentAdapterMode.IMAGE_TEXT -> {
                val margin = context.resources.getDimension(R.dimen.large_margin).toInt()
                metrics.widthPixels - (margin * 2)
            }
            PaymentAdapterMode.SELECTION,
            PaymentAdapterMode.EDIT_SELECTION -> {
                metrics.widthPixels
            }
        }
    }

    val columnCount: Int by lazy {
        fun getColumnCount(): Int {

            val count = payments.count()
            // An empty list yields one column, which keeps width / columnCount from dividing by
            // zero.
            if(count <= 0) return 1

            val size = when(mode) {

                PaymentAdapterMode.IMAGE_TEXT -> {
                    context.resources.getDimension(R.dimen.medium_item)
                }
                PaymentAdapterMode.SELECTION,
                PaymentAdapterMode.EDIT_SELECTION -> {

                    context.resources.getDimension(R.dimen.item)
                }
            }.toInt()

            // Fits as many items per row as the size allows, then spreads them evenly over the
            // rows needed: width 1080, size 200 and 7 payments give max 5, rows ceil(7 / 5) = 2
            // and columns round(3.5) = 4.
            val max = width / size
            val rows = ceil(count.toFloat() / max).toInt()
            val columns = (count / rows.toFloat()).roundToInt()

            return columns
        }

        getColumnCount()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {

        fun getView(): View {

            val v = when(mode) {

                PaymentAdapterMode.SELECTION,
                PaymentAdapterMode.EDIT_SELECTION -> {

                    inflater.inflate(R.layout.payment_selection_view, parent, false)
                }
                PaymentAdapterMode.IMAGE_TEXT -> {

                    inflater.inflate(R.layout.payment_item_view, parent, false)
                }
            }

            // Each cell takes an equal share of the width, e.g. 1080 / 4 = 270 pixels.
            val columnWidth = width / columnCount
            v.layoutParams.width = columnWidth
            return v
        }

        val v = getView()
        return ItemViewHolder(v)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        fun setDisplay(holder: PaymentRecyclerAdapter.ItemViewHolder, payment: Payment, position: Int) {

            val image = payment.toResourceId()
            holder.paymentImage.setImageResource(image)

            val text = payment.toStringName()
            holder.paymentText.setText(text)

            when(mode) {

                PaymentAdapterMode.SELECTION,
                PaymentAdapterMode.EDIT_SELECTION -> {

                    // The image's parent carries the selection border. The cast below lets add and
                    // remove change the caller's set in place, so this branch needs a set that is
                    // mutable.
                    val paymentImage = holder.paymentImage.parent as FrameLayout

                    // The selection modes change the selected payments in place.
                    selectedPayments as MutableSet<Payment>

                    fun onClick(v: View) {

                        // The hosting context must implement ActivityAnalytics for the events to
                        // be logged.
                        fun getActivityAnalytics() = context as ActivityAnalytics

                        fun remove() {

                            // Set the click analytics.
                            val event = if(mode == PaymentAdapterMode.SELECTION) {

                                Analytics.Event.REMOVE_FILTER_PAYMENT
                            } else {

                                Analytics.Event.REMOVE_PAYMENT
                            }
                            val parameter = payment.toCode()
                            getActivityAnalytics().analytics.logEvent(event, parameter)

                            // Remove the payment from the selected payments set.
                            selectedPayments.remove(payment)

                            // Set the selected button's visibility to hidden.
                            holder.selectedButton?.visibility = View.GONE

                            // Set the image's background.
                            paymentImage.setBackgroundResource(R.drawable.circle_border)
                        }

                        fun add() {

                            // Set the click analytics.
                            val event = if(mode == PaymentAdapterMode.SELECTION) {

                                Analytics.Event.ADD_FILTER_PAYMENT
                            } else {

                                Analytics.Event.ADD_PAYMENT
                            }
                            val parameter = payment.toCode()
                            getActivityAnalytics().analytics.logEvent(event, parameter)

                            // Add the payment to the selected payments set.
                            selectedPayments.add(payment)

                            // Set the selected button's visibility to shown.
                            holder.selectedButton?.visibility = View.VISIBLE

                            // Set the image's background.
                            paymentImage.setBackgroundResource(R.drawable.circle_active_border)
                        }

                        // A click toggles membership: a payment not in the set is added and one
                        // already in it is removed; the callback then runs after either.
                        when(selectedPayments.contains(payment)) {

                            false -> add()
                            true -> remove()
                        }

                        callback?.invoke()
                    }

                    // The listener is set on every bind, replacing the one left from another
                    // payment on a recycled holder.
                    holder.paymentLayout?.setOnClickListener { v -> onClick(v) }
                    // Check mark and border are rebuilt from the set on each bind, so a recycled
                    // holder shows this payment's state.
                    val visibility = if(selectedPayments.contains(payment)) View.VISIBLE else View.GONE
                    holder.selectedButton?.visibility = visibility

                    val background = if(visibility == View.VISIBLE) { R.drawable.circle_active_border } else { R.drawable.circle_border }
                    paymentImage.setBackgroundResource(background)
                }

                PaymentAdapterMode.IMAGE_TEXT -> {

                    // The divider is hidden after the last item of each row: with 4 columns,
                    // positions 3 and 7 give (position + 1) % 4 = 0.
                    val margin = (position + 1) % columnCount
                    val visibility = when(margin) {

                        0 -> View.GONE
                        else -> View.VISIBLE
                    }
                    holder.paymentDivider?.visibility = visibility
                }
            }
        }

        // Gets the current payment for the current position.
        val payment = payments[position]
        setDisplay(holder, payment, position)
    }

    override fun getItemCount(): Int {
        return payments.count()
    }
}
