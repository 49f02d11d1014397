/*
 * Holds references to the child views of one gas-station row, so an adapter can fill them without
 * searching the view tree on every bind. Views assigned directly are looked up once, in the
 * constructor. Views behind lazy are looked up on first read and then cached, and those typed as
 * nullable may be missing from the inflated layout.
 */
package com.veltania.gasnow.views

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veltania.gasnow.R

class GasStationViewHolder(v: View) : RecyclerView.ViewHolder(v) {

	/**
	 * Mutable per-row value left for the binding code; it starts at -0x1, which is -1 with all 32
	 * bits set, and nothing in this class reads or changes it.
	 */
	var color = -0x1

	/**
	 * These are eager non-null lookups: Kotlin checks the platform-typed result on assignment, so
	 * building the holder fails if the inflated row lacks any of these ids.
	 */
	val levelLayout: ViewGroup        = itemView.findViewById<ViewGroup>(R.id.level_layout)
	/**
	 * Nullable lazy lookups give null when the id is absent, so callers must null-check them, and
	 * lazy caches that null too, so the tree is searched only once.
	 */
	val verticalSeparator: View?      by lazy { itemView.findViewById<View>(R.id.vertical_separator) }
	val fuelTypeImage: ImageView      = itemView.findViewById<ImageView>(R.id.fuel_type_image)
	val priceDateText: TextView       = itemView.findViewById<TextView>(R.id.price_date_text)
	val priceText: TextView           = itemView.findViewById<TextView>(R.id.price_text)
	val trendImage: ImageView         = itemView.findViewById<ImageView>(R.id.trend_image)
	/**
	 * Resolved on the first read of the property rather than in the constructor.
	 */
	val separator1: View              by lazy { itemView.findViewById<View>(R.id.separator1) }
	val tankImage: ImageView          by lazy { itemView.findViewById<ImageView>(R.id.tank_image) }
	val tankText: TextView            = itemView.findViewById<TextView>(R.id.tank_text)
	val totalText: TextView           = itemView.findViewById<TextView>(R.id.total_text)

	val separator2: View            by lazy { itemView.findViewById<View>(R.id.separator2) }
	val clockImage: ImageView?      by lazy { itemView.findViewById<ImageView>(R.id.clock_image) }
	val timeText: TextView?         by lazy { itemView.findViewById<TextView>(R.id.time_text) }
	val distanceText: TextView?     by lazy { itemView.findViewById<TextView>(R.id.distance_text) }
	val separator3: View?           by lazy { itemView.findViewById<View>(R.id.separator3) }
	val costImage: ImageView        by lazy { itemView.findViewById<ImageView>(R.id.cost_image) }
	val costText: TextView          = itemView.findViewById<TextView>(R.id.cost_text)
	val extraText: TextView         = itemView.findViewById<TextView>(R.id.extra_text)
	val horizontalSeparator: View?  by lazy { itemView.findViewById<View>(R.id.horizontal_separator) }
	val freewayImage: ImageView     = itemView.findViewById<ImageView>(R.id.freeway_image)
	val brandImage: ImageView       = itemView.findViewById<ImageView>(R.id.brand_image)
	val nameText: TextView          = itemView.findViewById<TextView>(R.id.name_text)
	val reportImage: ImageView      = itemView.findViewById<ImageView>(R.id.report_image)
	val reportText: TextView        = itemView.findViewById<TextView>(R.id.report_text)

	/**
	 * The payment, fuel-type and closed indicators are also looked up eagerly.
	 */
	val paymentTerminalImage: ImageView = itemView.findViewById<ImageView>(R.id.payment_terminal_image)
	val cashRegisterImage: ImageView    = itemView.findViewById<ImageView>(R.id.cash_register_image)
	val lpgImage: ImageView             = itemView.findViewById<ImageView>(R.id.lpg_image)
	val e85Image: ImageView             = itemView.findViewById<ImageView>(R.id.e85_image)
	val closedText: TextView            = itemView.findViewById<TextView>(R.id.closed_text)
}
