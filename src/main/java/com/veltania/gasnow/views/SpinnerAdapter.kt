/*
 * Shows a list of Item objects in a spinner, drawing each row as either text or an image according
 * to the mode fixed at construction. The closed spinner view and the drop-down rows are built the
 * same way: reuse the recycled view if one is passed, otherwise inflate the given layout, then
 * fill the single widget the mode picks. The layout must hold android.R.id.text1 for TEXT mode or
 * R.id.icon_image for IMAGE mode.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.veltania.core.entities.Item
import com.veltania.gasnow.R

class SpinnerAdapter(context: Context,
                     private val mode : SpinnerAdapterMode,
                     val items: ArrayList<Item>,
                     private val itemResourceId: Int)
    : ArrayAdapter<Item>(context, itemResourceId, items) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(itemResourceId, parent, false)
        val item = items[position]
        when(mode) {
            SpinnerAdapterMode.TEXT ->
                view.findViewById<TextView>(android.R.id.text1).text = item.text
            // In IMAGE mode item.type is passed as a drawable resource id, so it must name a real
            // drawable.
            SpinnerAdapterMode.IMAGE ->
                view.findViewById<ImageView>(R.id.icon_image).setImageResource(item.type)
        }
        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(itemResourceId, parent, false)
        val item = items[position]
        when(mode) {
            SpinnerAdapterMode.TEXT ->
                view.findViewById<TextView>(android.R.id.text1).text = item.text
            SpinnerAdapterMode.IMAGE ->
                view.findViewById<ImageView>(R.id.icon_image).setImageResource(item.type)
        }
        return view
    }

    /**
     * The count follows the current size of items, the same list both view methods index by
     * position.
     */
    override fun getCount(): Int {
        return items.size
    }
}
