/*
 * Shows a list of programme-guide entries as focusable rows for catch-up playback, each with
 * title, start–stop time, date and an optional description. The owner supplies three callbacks:
 * one to shift the shown date by a day offset, one for leaving the list upward, and one to play an
 * entry. Each row handles clicks and D-pad keys itself and routes them to those callbacks. The
 * owner replaces the data through submitList, after which every row is rebound.
 */
package com.vallador.player.ui.catchup

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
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
    private val onMoveDate: (Int) -> Unit,
    private val onFirstRowUp: () -> Unit,
    private val onPlayClick: (EpgEntry) -> Unit
) : RecyclerView.Adapter<CatchupProgramAdapter.ViewHolder>() {

    private var items: List<EpgEntry> = emptyList()
    /**
     * All rows share these formatters, and both use EpgEntry.displayTimeZone() instead of the
     * device zone, so each row's time and date agree with that zone.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault()).apply {
        timeZone = EpgEntry.displayTimeZone()
    }
    private val dateFormat = SimpleDateFormat("EEE dd MMM", Locale.getDefault()).apply {
        timeZone = EpgEntry.displayTimeZone()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle:  TextView  = view.findViewById(ResourceIds.ViewIds.tv_title)
        val tvTime:   TextView  = view.findViewById(ResourceIds.ViewIds.tv_time)
        val tvDate:   TextView  = view.findViewById(ResourceIds.ViewIds.tv_date)
        val tvDesc:   TextView  = view.findViewById(ResourceIds.ViewIds.tv_desc)
        val btnPlay:  ImageButton? = view.findViewById(ResourceIds.ViewIds.btn_play)

        fun bind(item: EpgEntry) {
            tvTitle.text = item.decodedTitle()
            // Timestamps are in seconds, and Date needs milliseconds; for example, 1700000000
            // becomes 1700000000000. The Long literal keeps the product in Long.
            val start = Date(item.startTimestamp * 1000L)
            val stop  = Date(item.stopTimestamp  * 1000L)
            tvTime.text = "${timeFormat.format(start)} \u2013 ${timeFormat.format(stop)}"
            tvDate.text = dateFormat.format(start)
            val desc = item.decodedDescription()
            // A blank description yields empty text, and the view is set to GONE so it takes no
            // space in the row.
            tvDesc.text = desc.takeIf { it.isNotBlank() } ?: ""
            tvDesc.visibility = if (desc.isNotBlank()) View.VISIBLE else View.GONE

            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true
            itemView.isClickable = true
            // The button cannot take focus, so D-pad focus stays on the row, whose key listener
            // does the navigation. The button still plays the entry on touch or click.
            btnPlay?.isFocusable = false
            btnPlay?.setupLongPressTouch()
            btnPlay?.setOnClickListener { onPlayClick(item) }
            itemView.setupFocusScale(scale = 1.025f)
            itemView.setupLongPressTouch()
            itemView.setOnClickListener { onPlayClick(item) }
            // D-pad left/right switches the date, up on the first row leaves the list, center/enter plays.
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        onMoveDate(-1)
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        onMoveDate(1)
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Position 0 is the first row, and NO_POSITION (-1) during a pending
                        // layout also counts. Returning false for other rows lets normal focus
                        // search move up a row.
                        if (bindingAdapterPosition <= 0) {
                            onFirstRowUp()
                            true
                        } else {
                            false
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> {
                        onPlayClick(item)
                        true
                    }
                    else -> false
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(ResourceIds.LayoutIds.item_catchup_program, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * The given list is stored by reference, not copied. notifyDataSetChanged then rebinds every
     * row without per-item diffing.
     */
    fun submitList(list: List<EpgEntry>) {
        items = list
        notifyDataSetChanged()
    }
}
