/*
 * Shows a fixed list of Application items as rows with an icon, title and divider, and passes a
 * tapped item to callback. Icons are read from FileCacheManager on each bind. A cached file that
 * fails to read or decode is removed. The adapter never changes the list, so item count and
 * positions come straight from it.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltania.adnow.cache.FileCacheManager
import com.veltania.core.entities.Application
import com.veltania.gasnow.R

class ApplicationRecyclerAdapter(
        private val context: Context,
        val applications: List<Application>,
        val callback: ((Application) -> Unit)) : RecyclerView.Adapter<ApplicationRecyclerAdapter.ItemViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val application = applications[position]
        // Cleared first so a recycled holder does not keep the previous row's icon when this item
        // has no usable cached file.
        holder.iconImage.setImageDrawable(null)
        val inputStream = FileCacheManager.getFile(application.imageFileName)
        if (inputStream != null) {
            try {
                // Decodes only when the stream reports readable bytes; otherwise the icon stays
                // empty.
                if (inputStream.available() > 0) {
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    holder.iconImage.setImageBitmap(bitmap)
                    inputStream.close()
                }
            } catch (exception: Exception) {
                // Any failure while reading or decoding deletes the cached file, so later binds do
                // not try it again.
                FileCacheManager.removeFile(application.imageFileName)
            }
        }
        holder.nameText.text = application.title

        // Hides the divider under the last row only; with 3 items, positions 0 and 1 show it and
        // position 2 hides it.
        holder.divider.visibility = if (position < applications.size - 1) View.VISIBLE else View.GONE

        holder.itemView.setOnClickListener {
            callback(application)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // Passes the parent for layout params without attaching, since RecyclerView adds the view
        // itself; the cast requires a FrameLayout root.
        val rootView = inflater.inflate(R.layout.application_item_view, parent, false) as FrameLayout
        return ItemViewHolder(rootView)
    }

    override fun getItemCount(): Int {
        return applications.size
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconImage: ImageView = itemView.findViewById(R.id.icon_image)
        val nameText: TextView = itemView.findViewById(R.id.name_text)
        val divider: View = itemView.findViewById(R.id.divider)
    }
}
