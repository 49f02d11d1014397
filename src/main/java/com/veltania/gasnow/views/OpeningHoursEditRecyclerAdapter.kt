/*
 * Drives an editable list of opening-hours types in which each row shows either a summary or, for
 * the single row at editIndex, an editor. getItemViewType compares each position with editIndex,
 * so a row switches layout only when editIndex changes and that row is then notified. The list and
 * the two maps passed in are shared with the caller and changed in place by the click handlers.
 * Deleting removes the type from the list and its key from both maps, while confirming and closing
 * update the logs through Utilities. Each handler reports back through Listener so the host can
 * react.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.DayValue
import com.veltania.gasnow.entities.OpeningHours
import com.veltania.gasnow.entities.OpeningHoursType
import com.veltania.gasnow.entities.ValueLog
import com.veltania.gasnow.utilities.Utilities

/**
 * openingHours and openingHoursLogs are looked up by OpeningHoursType.key, so a type's entries
 * must be stored under that key for its row to show hours or a confirm state.
 */
class OpeningHoursEditRecyclerAdapter(private val context: Context,
                                      private val openingHoursTypes: MutableList<OpeningHoursType>,
                                      private val openingHours: MutableMap<String, OpeningHours>,
                                      private val openingHoursLogs: MutableMap<String, ValueLog>,
                                      private val listener: Listener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)

    /**
     * -1 means no row is being edited, and any non-negative value names the row drawn in the edit
     * layout. Setting a non-negative value also calls listener.onBeginEdit from the setter, but
     * callers must notify the old and new rows themselves.
     */
    var editIndex = -1
        set(value) {
            field = value
            if (value >= 0)
                listener.onBeginEdit()
        }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val v = inflater.inflate(R.layout.opening_hours_type_view, viewGroup, false)
                // Click listeners are attached once per holder and read bindingAdapterPosition at
                // click time, so a recycled holder acts on whichever row it currently shows. The
                // nested list lays out hours two per row.
                ItemViewHolder(v).also { holder ->
                    holder.deleteButton.setOnClickListener { handleDeleteClick(holder, this, it) }
                    holder.confirmButton.setOnClickListener { handleConfirmClick(holder, this, it) }
                    holder.editButton.setOnClickListener { handleEditClick(this, holder, it) }
                    holder.recyclerView.layoutManager = GridLayoutManager(context, 2)
                }
            }
            1 -> {
                val v = inflater.inflate(R.layout.opening_hours_edit_view, viewGroup, false)
                // The edit holder's nested list shows one time-range editor per DayValue, stacked
                // vertically.
                EditItemViewHolder(v).also { holder ->
                    holder.closeButton.setOnClickListener { handleCloseClick(this, holder, it) }
                    holder.matchButton.setOnClickListener { handleMatchClick(this, holder, it) }
                    holder.addButton.setOnClickListener { handleAddClick(this, holder, it) }
                    holder.recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                }
            }
            else -> throw NotImplementedError()
        }
    }

    override fun getItemCount(): Int {
        return openingHoursTypes.size
    }

    // The row being edited uses the edit layout (1), all others the summary layout (0)
    override fun getItemViewType(position: Int): Int {
        return if (editIndex == position) 1 else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            0 -> {
                val itemViewHolder = holder as ItemViewHolder
                val openingHoursType = openingHoursTypes[position]
                itemViewHolder.iconImage.setImageResource(openingHoursType.toResourceId(false))
                itemViewHolder.nameText.setText(openingHoursType.toStringId())
                // The confirm button is dimmed to half opacity whenever Utilities.canConfirm
                // rejects this type's log.
                itemViewHolder.confirmButton.isEnabled = Utilities.canConfirm(openingHoursType.key, openingHoursLogs).also {
                    itemViewHolder.confirmButton.alpha = if (it) 1f else 0.5f
                }
                // The match note is shown only for a non-cash-register type whose entry exists and
                // has isEmpty set. For example, a missing entry gives null ?: false, negated to
                // true, so the note is hidden and the hours grid is shown instead.
                itemViewHolder.matchText.visibility = if (openingHoursType == OpeningHoursType.CASH_REGISTER || !(openingHours[openingHoursType.key]?.isEmpty ?: false)) View.GONE else View.VISIBLE
                if (itemViewHolder.matchText.visibility == View.GONE) {
                    itemViewHolder.recyclerView.visibility = View.VISIBLE
                    itemViewHolder.recyclerView.adapter = OpeningHoursRecyclerAdapter(context, openingHours, openingHoursType)
                } else {
                    itemViewHolder.recyclerView.visibility = View.GONE
                }
            }
            1 -> {
                val editItemViewHolder = holder as EditItemViewHolder
                val openingHoursType = openingHoursTypes[position]
                editItemViewHolder.iconImage.setImageResource(openingHoursType.toResourceId(false))
                editItemViewHolder.nameText.setText(openingHoursType.toStringId())
                editItemViewHolder.matchLayout.visibility = if (openingHoursType == OpeningHoursType.CASH_REGISTER) View.GONE else View.VISIBLE

                // Only the first item of the type's OpeningHours is edited. denormalize prepares
                // it for editing, and handleCloseClick calls normalize on the same item when the
                // edit ends.
                val openingHoursItem = openingHours[openingHoursType.key]?.items?.firstOrNull()
                openingHoursItem?.let { _openingHoursItem ->
                    _openingHoursItem.denormalize()
                    editItemViewHolder.matchButton.isSelected = if (openingHoursType == OpeningHoursType.CASH_REGISTER) false else openingHours[openingHoursType.key]?.isEmpty ?: false
                    // A matched type keeps no day values of its own, so any are cleared. Otherwise
                    // at least one blank DayValue is added so the editor has a row to fill in.
                    if (editItemViewHolder.matchButton.isSelected) {
                        _openingHoursItem.dayValues.clear()
                        editItemViewHolder.matchButton.background = CoreHelper.getDrawable(R.drawable.circle_active_background)
                        editItemViewHolder.timeRangeLayout.visibility = View.GONE
                    } else {
                        if (_openingHoursItem.dayValues.isEmpty())
                            _openingHoursItem.dayValues.add(DayValue())
                        editItemViewHolder.matchButton.background = CoreHelper.getDrawable(R.drawable.oval_button)
                        editItemViewHolder.timeRangeLayout.visibility = View.VISIBLE
                    }

                    // The nested adapter gets the item's own dayValues list, so the add and match
                    // handlers can change that same list and then only notify the nested adapter.
                    editItemViewHolder.recyclerView.adapter = TimeRangeEditRecyclerAdapter(context, _openingHoursItem.dayValues)
                }
            }
        }
    }

    private companion object {
        fun handleDeleteClick(itemViewHolder: ItemViewHolder, adapter: OpeningHoursEditRecyclerAdapter, v: View) {
            // bindingAdapterPosition is negative while the holder is not bound to a row, for
            // example after its row was removed, so such clicks are ignored.
            val position = itemViewHolder.bindingAdapterPosition
            if (position < 0 || position >= adapter.openingHoursTypes.size)
                return

            val openingHoursType = adapter.openingHoursTypes[position]
            adapter.openingHoursTypes.removeAt(position)
            // Rows after the deleted one move up by one, so an edit index past it is shifted to
            // keep pointing at the same type. For example, deleting row 1 while editing row 3
            // makes editIndex 2.
            if (adapter.editIndex > position)
                adapter.editIndex--
            adapter.openingHours.remove(openingHoursType.key)
            adapter.openingHoursLogs.remove(openingHoursType.key)
            adapter.notifyItemRemoved(position)
            adapter.listener.onDelete()
        }

        fun handleConfirmClick(itemViewHolder: ItemViewHolder, adapter: OpeningHoursEditRecyclerAdapter, v: View) {
            val position = itemViewHolder.bindingAdapterPosition
            if (position < 0 || position >= adapter.openingHoursTypes.size)
                return

            val openingHoursType = adapter.openingHoursTypes[position]
            Utilities.confirm(openingHoursType, adapter.openingHoursLogs)
            adapter.notifyItemChanged(position)
            adapter.listener.onConfirm()
        }

        fun handleEditClick(adapter: OpeningHoursEditRecyclerAdapter, itemViewHolder: ItemViewHolder, v: View) {
            // The previous edit row is notified so it rebinds in the summary layout. The new index
            // is then set and notified so that row rebinds in the edit layout.
            if (adapter.editIndex != -1) {
                adapter.notifyItemChanged(adapter.editIndex)
            }
            adapter.editIndex = itemViewHolder.bindingAdapterPosition
            adapter.notifyItemChanged(adapter.editIndex)
            adapter.listener.onBeginEdit()
        }

        fun handleCloseClick(adapter: OpeningHoursEditRecyclerAdapter, itemViewHolder: EditItemViewHolder, v: View) {
            val openingHoursType = adapter.openingHoursTypes[itemViewHolder.bindingAdapterPosition]
            val openingHoursItem = adapter.openingHours[openingHoursType.key]?.items?.firstOrNull()
            openingHoursItem?.normalize()
            // editIndex is cleared before notifying so the rebind sees view type 0, and the old
            // index is kept to know which row to refresh.
            val lastEditIndex = adapter.editIndex
            adapter.editIndex = -1
            adapter.notifyItemChanged(lastEditIndex)
            Utilities.set(openingHoursType, adapter.openingHoursLogs)
            adapter.listener.onEndEdit()
        }

        fun handleMatchClick(adapter: OpeningHoursEditRecyclerAdapter, itemViewHolder: EditItemViewHolder, v: View) {
            val openingHoursType = adapter.openingHoursTypes[itemViewHolder.bindingAdapterPosition]
            val openingHoursItem = adapter.openingHours[openingHoursType.key]?.items?.firstOrNull()
            // The toggle writes isEmpty on the shared OpeningHours entry. onBindViewHolder reads
            // that flag to restore the button state, and the summary row uses it to decide whether
            // to show the match note.
            itemViewHolder.matchButton.isSelected = !itemViewHolder.matchButton.isSelected
            if (itemViewHolder.matchButton.isSelected) {
                openingHoursItem?.dayValues?.clear()
                itemViewHolder.matchButton.background = CoreHelper.getDrawable(R.drawable.circle_active_button)
                itemViewHolder.timeRangeLayout.visibility = View.GONE
                adapter.openingHours[openingHoursType.key]?.isEmpty = true
            } else {
                // Leaving match mode adds one blank DayValue so the now visible time-range list is
                // not empty.
                openingHoursItem?.let {
                    it.dayValues.add(DayValue())
                    itemViewHolder.recyclerView.adapter?.notifyDataSetChanged()
                }
                itemViewHolder.matchButton.background = CoreHelper.getDrawable(R.drawable.oval_button)
                itemViewHolder.timeRangeLayout.visibility = View.VISIBLE
                adapter.openingHours[openingHoursType.key]?.isEmpty = false
            }
        }

        fun handleAddClick(adapter: OpeningHoursEditRecyclerAdapter, itemViewHolder: EditItemViewHolder, v: View) {
            val openingHoursType = adapter.openingHoursTypes[itemViewHolder.bindingAdapterPosition]
            val openingHoursItem = adapter.openingHours[openingHoursType.key]?.items?.firstOrNull()
            // The nested adapter holds this same dayValues list, so a full refresh is enough to
            // show the new blank range.
            openingHoursItem?.dayValues?.add(DayValue())
            itemViewHolder.recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val iconImage: ImageView = itemView.findViewById(R.id.icon_image)
        val nameText: TextView = itemView.findViewById(R.id.name_text)
        val deleteButton: ImageButton = itemView.findViewById(R.id.delete_button)
        val confirmButton: ImageButton = itemView.findViewById(R.id.confirm_button)
        val editButton: ImageButton = itemView.findViewById(R.id.edit_button)
        val matchText: TextView = itemView.findViewById(R.id.match_text)
        val recyclerView: RecyclerView = itemView.findViewById(R.id.recycler_view)
    }

    class EditItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val iconImage: ImageView = itemView.findViewById(R.id.icon_image)
        val nameText: TextView = itemView.findViewById(R.id.name_text)
        val closeButton: ImageButton = itemView.findViewById(R.id.close_button)
        val matchLayout: ViewGroup = itemView.findViewById(R.id.match_layout)
        val matchButton: ImageButton = itemView.findViewById(R.id.match_button)
        val timeRangeLayout: ViewGroup = itemView.findViewById(R.id.time_range_layout)
        val recyclerView: RecyclerView = itemView.findViewById(R.id.recycler_view)
        val addButton: ImageButton = itemView.findViewById(R.id.add_time_range_button)
    }

    /**
     * Callbacks to the host after edit state changes, deletions and confirmations. onBeginEdit
     * fires from the editIndex setter as well as from handleEditClick.
     */
    interface Listener {
        fun onBeginEdit()
        fun onEndEdit()
        fun onDelete()
        fun onConfirm()
    }
}
