/*
 * Binds a list of NoteHistory entries to note_item rows in a RecyclerView. Each row gets the log
 * line, an optional confirmation count, the note type's icon and label, and a message built from
 * the remark, the closure kind and the estimated duration. Types that report a station or fuel
 * problem get the alert text color, and fuel unavailability notes list the missing fuels in a
 * nested horizontal list. Each optional view has its visibility set on both branches, because
 * holders are reused for other positions.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltania.core.entities.DurationType
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.NoteHistory
import com.veltania.gasnow.entities.NoteType
import com.veltania.gasnow.utilities.Utilities

class NoteRecyclerAdapter(private val context: Context, private val notes: List<NoteHistory>) : RecyclerView.Adapter<NoteRecyclerAdapter.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)

    /**
     * Looks up each child view once per inflated row, so binding does not search the view tree
     * again.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val reportLogText: TextView = v.findViewById(R.id.report_log_text)
        val reportCountText: TextView = v.findViewById(R.id.report_count_text)
        val reportImage: ImageView = v.findViewById(R.id.details_report_image)
        val reportText: TextView = v.findViewById(R.id.details_report_text)
        val reportMessageText: TextView = v.findViewById(R.id.details_report_message_text)
        val reportRecyclerView: RecyclerView = v.findViewById(R.id.details_report_recycler_view)
        val separator: View = v.findViewById(R.id.separator)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflated against the parent for its layout params but not attached; the RecyclerView
        // attaches it.
        val view = inflater.inflate(R.layout.note_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val note = notes[position]
        // log text
        viewHolder.reportLogText.text = Utilities.getLogText(note.accountCode, note.date, note.confirmAccountCode, note.confirmDate, note.confirmCount)
        // count text
        if (note.confirmCount > 0u) {
            viewHolder.reportCountText.text = note.confirmCount.toString()
            viewHolder.reportCountText.visibility = View.VISIBLE
        } else {
            viewHolder.reportCountText.visibility = View.GONE
        }
        // details
        var message = ""
        // First pass: the remark for plain text and back-to-normal notes, the closure kind for
        // closed stations; other types start with an empty message.
        when (note.type) {
            NoteType.BACK_TO_NORMAL,
            NoteType.TEXT -> {
                message += note.remark ?: ""
            }
            NoteType.CLOSED_STATION -> {
                message += CoreHelper.getString(if (note.isPermanentlyClosed) R.string.station_permanently_closed else R.string.station_temporarily_closed)
            }
            else -> {
            }
        }
        // Second pass, for problem types only; the result decides whether the label uses the alert
        // color. Example: a temporarily closed station with duration 3 in a defined unit and
        // remark "pumps" gives three lines: the closure text, the estimated-duration text followed
        // by 3 and the unit name, then "pumps".
        val noteTypeAlert = when (note.type) {
            NoteType.UNDER_CONSTRUCTION,
            NoteType.CLOSED_STATION,
            NoteType.REQUISITIONED_STATION,
            NoteType.UNAVAILABILITY_OF_FUELS -> {
                // The duration is added only when it is positive and its unit is defined; each
                // addition gets a leading newline only if the message already has text.
                if (note.estimatedDuration > 0 && note.durationType !== DurationType.NOT_DEFINED) {
                    message += (if (message.isNotEmpty()) "\n" else "") + String.format("%s %d %s", CoreHelper.getString(R.string.estimated_duration), note.estimatedDuration, CoreHelper.getString(note.durationType.toResourceId()))
                }
                if (!note.remark.isNullOrEmpty()) {
                    message += (if (message.isNotEmpty()) "\n" else "") + note.remark
                }
                true
            }
            else -> {
                false
            }
        }
        viewHolder.reportImage.setImageResource(note.type.toResourceId())
        viewHolder.reportText.text = CoreHelper.getString(note.type.toStringId())
        viewHolder.reportText.setTextColor(CoreHelper.getColor(if (noteTypeAlert) R.color.alert_text_color else R.color.text_color))
        // unavailable fuels
        if (note.type === NoteType.UNAVAILABILITY_OF_FUELS) {
            val fuels = note.unavailableFuelTypes
            if (!fuels.isNullOrEmpty()) {
                // A new layout manager and adapter are set on every bind, so a reused holder does
                // not keep another note's fuels.
                viewHolder.reportRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                viewHolder.reportRecyclerView.adapter = FuelTypeRecyclerAdapter(context, FuelTypeAdapterMode.IMAGE, fuels, null)
                viewHolder.reportRecyclerView.visibility = View.VISIBLE
            } else {
                viewHolder.reportRecyclerView.visibility = View.GONE
            }
        } else {
            viewHolder.reportRecyclerView.visibility = View.GONE
        }
        // message text
        if (!message.isBlank()) {
            viewHolder.reportMessageText.text = message
            viewHolder.reportMessageText.visibility = View.VISIBLE
        } else {
            viewHolder.reportMessageText.visibility = View.GONE
        }
        // separator hidden after the last item
        viewHolder.separator.visibility = if (position < (notes.size - 1)) View.VISIBLE else View.GONE
    }

    override fun getItemCount() = notes.size
}
