/*
 * Shows programme guide entries as focusable rows with title, time range, start date and an
 * optional description, and turns remote-control keys into the three constructor callbacks. The
 * caller replaces the whole list through submitList. Each bind attaches fresh click and key
 * listeners that capture that row's entry: left and right ask for another date, up on the top row
 * hands focus out of the list, and click, Enter or centre opens the entry.
 */
package com.vallador.player.ui.live

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.vallador.player.ResourceIds
import com.vallador.player.data.models.EpgEntry
import com.vallador.player.utils.setupFocusScale
import com.vallador.player.utils.setupLongPressTouch

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CatchupProgramAdapter(
    private val onMoveDate: (direction: Int) -> Unit,
    private val onFirstRowUp: () -> Unit,
    private val onProgramClick: (EpgEntry) -> Unit
) : RecyclerView.Adapter<CatchupProgramAdapter.ViewHolder>() {

    /**
     * Both formatters are built once per adapter and shared by every row; they use the guide's
     * display zone, so shown times follow EpgEntry.displayTimeZone rather than the device zone.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault()).apply {
        timeZone = EpgEntry.displayTimeZone()
    }
    private val dateFormat = SimpleDateFormat("EEE, dd MMM", Locale.getDefault()).apply {
        timeZone = EpgEntry.displayTimeZone()
    }

    private var items: List<EpgEntry> = emptyList()

    /**
     * The list is swapped without diffing, so every visible row rebinds even if only one entry
     * changed.
     */
    fun submitList(list: List<EpgEntry>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(ResourceIds.LayoutIds.itemCatchupProgram, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(ResourceIds.ViewIds.catchupTitle)
        val tvTime: TextView  = view.findViewById(ResourceIds.ViewIds.catchupTime)
        val tvDate: TextView  = view.findViewById(ResourceIds.ViewIds.catchupDate)
        val tvDesc: TextView  = view.findViewById(ResourceIds.ViewIds.catchupDesc)

        fun bind(item: EpgEntry) {
            tvTitle.text = item.decodedTitle()

            // Timestamps are seconds since the epoch and Date takes milliseconds, so 1700000000
            // becomes 1700000000000.
            val startDate = Date(item.startTimestamp * 1000L)
            val endDate   = Date(item.stopTimestamp * 1000L)
            tvTime.text = "${timeFormat.format(startDate)} – ${timeFormat.format(endDate)}"
            // The date comes from the start time only, so a programme running past midnight shows
            // the day it begins.
            tvDate.text = dateFormat.format(startDate)

            val desc = item.decodedDescription()
            // A blank description, or one that just repeats the title, is hidden so the row does
            // not show the same text twice.
            if (desc.isNotBlank() && desc != item.decodedTitle()) {
                tvDesc.text = desc
                tvDesc.visibility = View.VISIBLE
            } else {
                tvDesc.visibility = View.GONE
            }

            // Focus and click flags are set on every bind so recycled rows can always take D-pad
            // focus.
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true
            itemView.isClickable = true
            itemView.setupFocusScale(scale = 1.025f)
            itemView.setupLongPressTouch()
            itemView.setOnClickListener { onProgramClick(item) }

            // D-pad: left/right switch the date, up on the first row leaves the list
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                // Returning true consumes the key; false lets the default focus search handle it.
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        onMoveDate(-1)
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        onMoveDate(1)
                        true
                    }
                    // bindingAdapterPosition is -1 while the holder is not bound to a position, so
                    // the <= 0 test treats that case like the top row; on other rows Up returns
                    // false and focus moves normally.
                    KeyEvent.KEYCODE_DPAD_UP -> if (bindingAdapterPosition <= 0) {
                        onFirstRowUp()
                        true
                    } else false
                    KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                        onProgramClick(item)
                        true
                    }
                    else -> false
                }
            }
        }
    }
}
