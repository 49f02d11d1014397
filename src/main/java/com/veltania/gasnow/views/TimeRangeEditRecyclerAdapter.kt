/*
 * Edits a list of opening-hour rows, one per DayValue, and writes every change straight back into
 * the given list. Each row has seven weekday toggles that add or remove day indexes, and two time
 * fields that convert between local text and UTC HHMM integers in the first HourValue. It also has
 * an open-24-hours toggle and a delete button. onCreateViewHolder attaches listeners that find
 * their DayValue by the holder's current binding position, and onBindViewHolder loads the stored
 * values into the views. Picked times are written as text, and the fields' text watchers then
 * convert and store them.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.NumberPicker
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.DayValue
import com.veltania.gasnow.entities.HourValue
import com.veltania.gasnow.widgets.NumberPickerWidget
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

class TimeRangeEditRecyclerAdapter(context: Context, private val dayValues: MutableList<DayValue>) :
    RecyclerView.Adapter<TimeRangeEditRecyclerAdapter.ItemViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val context = context

    companion object {
        /**
         * Indexed by the Calendar day constants, so index 1 is Sunday through index 7 Saturday,
         * with index 0 unused.
         */
        private val shortWeekdays =
            DateFormatSymbols.getInstance().shortWeekdays

        // Hour values are stored in UTC and shown in local time
        private val timeFormat = SimpleDateFormat("HH:mm").apply {
            // Parsing "HH:mm" here gives the instant of that UTC clock time on the epoch day,
            // which localTimeFormat can then show in the device zone.
            timeZone = TimeZone.getTimeZone("UTC")
        }
        private val localTimeFormat = SimpleDateFormat("HH:mm")
    }

    init {
        NumberPickerWidget.setTypeface(ResourcesCompat.getFont(context, R.font.sf_pro_display_bold))
        // Divides the pixel dimension by the system scaled density to get sp, e.g. 42 px at 3.0
        // gives 14. Both font settings are set on NumberPickerWidget itself, not on one picker.
        val scaledDensity = this.context.resources.getDimension(R.dimen.small_text) / Resources.getSystem().displayMetrics.scaledDensity
        NumberPickerWidget.setFontSize(scaledDensity)
    }

    class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        companion object {
            /**
             * The order, Monday first and Sunday last, fixes each button's index, which becomes
             * its tag and decides the day index it stands for.
             */
            private val weekDayButtonIds = arrayOf(
                R.id.monday_button,
                R.id.tuesday_button,
                R.id.wednesday_button,
                R.id.thursday_button,
                R.id.friday_button,
                R.id.saturday_button,
                R.id.sunday_button
            )
        }

        /**
         * Resolved on first access, which happens in onCreateViewHolder, then reused for every
         * later bind of the same holder.
         */
        private val weekDayButtonsLazy by lazy {
            weekDayButtonIds.map { v.findViewById<Button>(it) }
        }

        val weekDayButtons
            get() = weekDayButtonsLazy

        val fromEdit: EditText = v.findViewById(R.id.from_edit)
        val toEdit: EditText = v.findViewById(R.id.to_edit)
        val open24Button: ImageButton = v.findViewById(R.id.open_24_button)
        val deleteButton: ImageButton = v.findViewById(R.id.delete_button)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = inflater.inflate(R.layout.time_range_edit_view, parent, false)

        val holder = ItemViewHolder(view)

        // Button index 0 to 5 maps to shortWeekdays 2 to 7, Monday to Saturday; index 6 gives 8,
        // past the array end, so it falls back to 1, Sunday.
        holder.weekDayButtons.forEachIndexed { index, button ->
            val weekIndex = if (index + 2 < shortWeekdays.size) {
                index + 2
            } else {
                1
            }
            button.text = shortWeekdays[weekIndex].take(3)
            // The tag is the Monday-based index that onWeekDayClick turns into a Sunday-based day
            // index.
            button.tag = index
            button.setOnClickListener {
                onWeekDayClick(holder, button, it)
            }

            holder.fromEdit.setOnClickListener {
                onFromEditClick(it)
            }

            // Typed or picked text becomes a UTC HHMM integer. Empty text, as set by the open-24
            // toggle or a fresh row, leaves the stored value alone.
            holder.fromEdit.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(editable: Editable) {
                    val text = editable.toString()
                    if (text.isNotEmpty()) {
                        val hourValue = dayValues[holder.bindingAdapterPosition].hourValues.first()
                        // Editing a time ends open-24 mode. applyOpen24State with the button
                        // deselected only resets the background, so the from value written below
                        // replaces the stored 0.
                        if (holder.open24Button.isSelected) {
                            holder.open24Button.isSelected = false
                            applyOpen24State(holder.open24Button, hourValue)
                        }

                        // The text is read in local time and its hour and minute taken back out in
                        // UTC, e.g. "08:30" in a UTC+2 zone becomes 06:30 UTC and is stored as
                        // 630.
                        val calendar = Calendar.getInstance()
                        calendar.timeZone = TimeZone.getTimeZone("UTC")
                        localTimeFormat.parse(text)?.let {
                            calendar.time = it
                        }
                        hourValue.from = calendar.get(Calendar.HOUR_OF_DAY) * 100 +
                                calendar.get(Calendar.MINUTE)
                    }
                }
            })

            holder.toEdit.setOnClickListener {
                onToEditClick(it)
            }

            holder.toEdit.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(editable: Editable) {
                    val text = editable.toString()

                    if (text.isNotEmpty()) {
                        val hourValue = dayValues[holder.bindingAdapterPosition].hourValues.first()
                        if (holder.open24Button.isSelected) {
                            holder.open24Button.isSelected = false
                            applyOpen24State(holder.open24Button, hourValue)
                        }

                        val calendar = Calendar.getInstance()
                        calendar.timeZone = TimeZone.getTimeZone("UTC")
                        localTimeFormat.parse(text)?.let {
                            calendar.time = it
                        }
                        hourValue.to = calendar.get(Calendar.HOUR_OF_DAY) * 100 +
                                calendar.get(Calendar.MINUTE)
                    }
                }
            })

            holder.open24Button.setOnClickListener {
                onOpen24Click(holder, it)
            }

            holder.deleteButton.setOnClickListener {
                onDeleteClick(holder, it)
            }
        }

        return holder
    }

    /**
     * The button's own selected flag holds the state, and dayValue.dayIndexes is updated to match
     * it.
     */
    private fun onWeekDayClick(holder: ItemViewHolder, weekDayButton: Button, view: View) {
        val dayValue = dayValues[holder.bindingAdapterPosition]
        // Button tags start at Monday = 0; day indexes start at Sunday = 0
        val tag = view.tag as Int
        // E.g. tag 0 (Monday) gives 1, tag 5 (Saturday) gives 6, tag 6 (Sunday) gives 0.
        val dayIndex = if (tag < 6) tag + 1 else 0

        weekDayButton.isSelected = !weekDayButton.isSelected
        if (weekDayButton.isSelected) {
            weekDayButton.background = CoreHelper.getDrawable(R.drawable.square_active_button)
            weekDayButton.setTextColor(Color.WHITE)
            dayValue.dayIndexes.add(dayIndex)
        } else {
            weekDayButton.background = CoreHelper.getDrawable(R.drawable.square_dark_button)
            weekDayButton.setTextColor(CoreHelper.getColor(R.color.dark_text_color))
            dayValue.dayIndexes.remove(dayIndex)
        }
    }

    /**
     * 8 here and 18 for the closing field are the hours preselected when the field has no readable
     * hour yet.
     */
    private fun onFromEditClick(view: View) {
        showTimePicker(view as EditText, 8)
    }

    private fun onToEditClick(view: View) {
        showTimePicker(view as EditText, 18)
    }

    /**
     * Selecting clears both fields, then applyOpen24State sets from 0 and to 2359, replacing the
     * -1 values at once. Deselecting only changes the background and keeps from and to until a
     * time is entered.
     */
    private fun onOpen24Click(holder: ItemViewHolder, view: View) {
        val hourValue = dayValues[holder.bindingAdapterPosition].hourValues.first()
        holder.open24Button.isSelected = !holder.open24Button.isSelected
        if (holder.open24Button.isSelected) {
            // The text watchers ignore empty text, so clearing the fields leaves the stored times
            // as they are.
            holder.fromEdit.setText(null)
            holder.toEdit.setText(null)
            hourValue.from = -1
            hourValue.to = -1
        }
        applyOpen24State(holder.open24Button, hourValue)
    }

    private fun onDeleteClick(holder: ItemViewHolder, view: View) {
        val adapterPosition = holder.bindingAdapterPosition
        // Skips clicks from a row that is no longer bound to a position.
        if (adapterPosition == RecyclerView.NO_POSITION) {
            return
        }
        dayValues.removeAt(adapterPosition)
        notifyItemRemoved(adapterPosition)

        // With one row left, rebinding position 0 reruns the check in onBindViewHolder, which
        // disables its delete button.
        if (dayValues.size <= 1) {
            notifyItemChanged(0)
        }
    }

    /**
     * Opens a two-column picker, hours 0 to 23 and minute steps 0 to 11, and writes the choice
     * into editText as "HH:mm". The field's text watcher then converts it and stores it.
     */
    private fun showTimePicker(editText: EditText, defaultHour: Int) {
        NumberPickerView(context).apply {
            // Hours 0-23 and minutes in steps of 5
            setPickerListener(object : NumberPickerView.Listener() {
                override fun getItemCount(pickerIndex: Int): Int {
                    return when (pickerIndex) {
                        0 -> 24
                        1 -> 12
                        else -> 0
                    }
                }

                override fun getNumberPickerCount(): Int {
                    return 2
                }

                override fun getTextDividerCount(): Int {
                    return 1
                }

                override fun getFormatter(pickerIndex: Int): NumberPicker.Formatter {
                    return NumberPicker.Formatter { value -> formatPickerValue(pickerIndex, value) }
                }

                override fun getDividerText(pickerIndex: Int): String {
                    return ":"
                }

                private fun formatPickerValue(index: Int, value: Int): String {
                    return when (index) {
                        0 -> value.toString().padStart(2, '0')
                        // A minute step shows as five times its value, e.g. 11 shows "55".
                        1 -> (value * 5).toString().padStart(2, '0')
                        else -> ""
                    }
                }
            })

            // Only the hour is preset, from the first two characters of the text, e.g. "09:15"
            // gives 9. Empty or unreadable text falls back to defaultHour.
            val pickerHour = editText.text.toString().take(2).toIntOrNull()
            setValue(0, pickerHour ?: defaultHour)
            show {
                editText.setText("%02d:%02d".format(getValue(0), getValue(1) * 5))
            }
        }
    }

    /**
     * When selected, also stores the full-day range 0 to 2359; when not selected, the times are
     * left unchanged.
     */
    private fun applyOpen24State(button: ImageButton, hourValue: HourValue) {
        if (button.isSelected) {
            button.background = CoreHelper.getDrawable(R.drawable.circle_active_button)
            hourValue.from = 0
            hourValue.to = 2359
        } else {
            button.background = CoreHelper.getDrawable(R.drawable.oval_button)
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val dayValue = dayValues[position]
        // Uses the same Monday-based to Sunday-zero mapping as onWeekDayClick, so index 6 checks
        // day index 0.
        holder.weekDayButtons.forEachIndexed { index, button ->
            val weekDayIndex = if (index < 6) {
                index + 1
            } else {
                0
            }

            button.isSelected = dayValue.dayIndexes.contains(weekDayIndex)
            if (button.isSelected) {
                button.background = CoreHelper.getDrawable(R.drawable.square_active_button)
                button.setTextColor(Color.WHITE)
            } else {
                button.background = CoreHelper.getDrawable(R.drawable.square_dark_button)
                button.setTextColor(CoreHelper.getColor(R.color.dark_text_color))
            }
        }

        // A row with no HourValue gets one added, so listeners calling hourValues.first() have an
        // element to edit.
        val value = if (dayValue.hourValues.isEmpty()) {
            HourValue("").also {
                dayValue.hourValues.add(it)
                holder.fromEdit.setText(null)
                holder.toEdit.setText(null)
                holder.open24Button.isSelected = false
            }
        } else {
            val hourValue = dayValue.hourValues.first()
            // Times are shown when an end is -1, or when the range is neither equal ends nor 0 to
            // 2359 or 2400. E.g. 800 to 1800 shows times, while 0 to 2400 or 900 to 900 selects
            // open 24 hours.
            if (hourValue.from == -1 ||
                hourValue.to == -1 ||
                hourValue.from != hourValue.to &&
                (hourValue.from != 0 || (hourValue.to != 2359 && hourValue.to != 2400))
            ) {
                val calendar = Calendar.getInstance()

                // Each stored time is parsed as UTC and formatted in local time, the reverse of
                // the text watchers, e.g. 06:30 UTC shows as "08:30" in a UTC+2 zone.
                timeFormat.parse("%02d:%02d".format(hourValue.fromHour, hourValue.fromMinute))?.let {
                    calendar.time = it
                }

                // Setting the text also runs the from watcher, which converts it back into
                // hourValue.from.
                holder.fromEdit.setText(localTimeFormat.format(calendar.time))

                timeFormat.parse("%02d:%02d".format(hourValue.toHour, hourValue.toMinute))?.let {
                    calendar.time = it
                }

                holder.toEdit.setText(localTimeFormat.format(calendar.time))
                holder.open24Button.isSelected = false
            } else {
                holder.fromEdit.setText(null)
                holder.toEdit.setText(null)
                holder.open24Button.isSelected = true
            }

            hourValue
        }

        // In the open-24 case this rewrites the stored range to 0 and 2359, so equal ends or an
        // end of 2400 are normalized on bind.
        applyOpen24State(holder.open24Button, value)

        // Deleting is allowed only while more than one row exists, so these rows cannot empty the
        // list. A disabled button shows at half opacity.
        if (dayValues.count() > 1) {
            holder.deleteButton.isEnabled = true
            holder.deleteButton.alpha = 1f
        } else {
            holder.deleteButton.isEnabled = false
            holder.deleteButton.alpha = 0.5f
        }
    }

    override fun getItemCount(): Int {
        return dayValues.size
    }
}
