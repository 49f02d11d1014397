/*
 * Shows a list of strings, one per slider item, and forwards each item click to an optional
 * callback together with the clicked view. One listener instance is created per adapter and
 * attached to every item view when it is created. Binding only sets the text, so the click
 * handling does not depend on position.
 */
package com.veltania.gasnow.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veltania.gasnow.R

class SliderRecyclerAdapter(private val items: List<String>,
                            private val callback: ((View)->Unit)? = null) :
    RecyclerView.Adapter<SliderRecyclerAdapter.ItemViewHolder>() {

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.item_text)
    }

    /**
     * Shared by every item view, so no listener is allocated per bind.
     */
    private val itemClickListener = View.OnClickListener { v ->
        onItemClicked(v)
    }

    override fun onBindViewHolder(viewHolder: ItemViewHolder, position: Int) {
        viewHolder.textView.text = items[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.slider_item_view, parent, false)
        view.setOnClickListener(itemClickListener)
        return ItemViewHolder(view)
    }

    /**
     * Does nothing when the view or the callback is null.
     */
    private fun onItemClicked(view: View?) {
        view?.let {
            callback?.invoke(it)
        }
    }

    override fun getItemCount(): Int = items.size
}
