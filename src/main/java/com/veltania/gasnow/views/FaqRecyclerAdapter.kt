/*
 * Lists FAQ questions with one row each and passes the tapped Faq to callback. Rows are inflated
 * from a layout whose root must be a FrameLayout, or the cast in onCreateViewHolder throws.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltania.core.entities.Faq
import com.veltania.gasnow.R

class FaqRecyclerAdapter(
    private val _context: Context,
    val faqs: List<Faq>,
    val callback: ((faq: Faq) -> Unit)
) : RecyclerView.Adapter<FaqRecyclerAdapter.ItemViewHolder>() {

    private val inflater = LayoutInflater.from(_context)

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val faq = faqs[position]
        holder.titleText.text = faq.question
        // Only the last row hides its divider, so the rows are separated without a trailing line
        // under the list.
        holder.divider.visibility = if (position < faqs.size - 1) View.VISIBLE else View.GONE
        // The listener is replaced on every bind, so a recycled row reports the question it
        // currently shows.
        holder.itemView.setOnClickListener { handleItemClick(this, faq, it) }
    }

    private fun handleItemClick(adapter: FaqRecyclerAdapter, faq: Faq, it: View) {
        // The clicked view is ignored; only the faq reaches callback.
        adapter.callback(faq)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = inflater.inflate(R.layout.faq_item_view, parent, false)
        val root = view as FrameLayout
        return ItemViewHolder(root)
    }

    override fun getItemCount() = faqs.size

    class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val titleText: TextView = v.findViewById(R.id.title_text)
        val divider: View = v.findViewById(R.id.divider)
    }
}
