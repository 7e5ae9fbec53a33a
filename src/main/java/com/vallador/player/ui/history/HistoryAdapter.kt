/*
 * Shows watch-history entries in a RecyclerView. submitList replaces the whole list and redraws
 * it, and onCreateViewHolder inflates an item_history row for each visible position. Each
 * ViewHolder's bind fills in the name, a type label with the formatted watch time, and the icon,
 * then sends taps on the row to the onClick callback given to the constructor.
 */
package com.vallador.player.ui.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.vallador.player.R
import com.vallador.player.data.db.WatchHistoryEntity
import com.vallador.player.utils.setupFocusScale
import com.vallador.player.utils.setupLongPressTouch

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HistoryAdapter(
    private val onClick: (WatchHistoryEntity) -> Unit
) : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

    private var items: List<WatchHistoryEntity> = emptyList()
    /**
     * One formatter serves all rows: day, short month name, then 24-hour time, in the device
     * locale.
     */
    private val timeFormat = SimpleDateFormat(
        "dd MMM HH:mm",
        Locale.getDefault()
    )

    inner class ViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val ivIcon: ImageView = view.findViewById(
            R.id.ivIcon
        )
        val tvName: TextView = view.findViewById(
            R.id.tvName
        )
        val tvMeta: TextView = view.findViewById(
            R.id.tvMeta
        )

        fun bind(item: WatchHistoryEntity) {
            tvName.text = item.name
            // An unknown type falls through as its raw string, so the row still shows something.
            val typeLabel = when (item.type) {
                "live" -> "📺 Live"
                "vod" -> "🎬 Movie"
                "series" -> "📺 Series"
                else -> item.type
            }
            // watchedAt is read as epoch milliseconds, which is what Date(Long) expects.
            tvMeta.text = "$typeLabel • " +
                timeFormat.format(
                    Date(item.watchedAt)
                )
            // An empty icon skips Glide, and setting the placeholder directly also replaces any
            // image left over from a recycled row.
            if (item.streamIcon.isNotEmpty()) {
                Glide.with(ivIcon)
                    .load(item.streamIcon)
                    .placeholder(R.drawable.ic_placeholder)
                    .error(R.drawable.ic_placeholder)
                    .centerCrop()
                    .into(ivIcon)
            } else {
                ivIcon.setImageResource(
                    R.drawable.ic_placeholder
                )
            }
            // This runs on every bind, so a recycled row gets its handlers set again.
            itemView.setupFocusScale(
                1.025f
            )
            itemView.setupLongPressTouch()
            // The listener captures this item, so it must be reset on each bind, or a recycled row
            // would play the entry it showed before.
            itemView.setOnClickListener {
                onClick(item)
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = LayoutInflater.from(
            parent.context
        ).inflate(
            R.layout.item_history,
            parent,
            false
        )
        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int =
        items.size

    fun submitList(
        list: List<WatchHistoryEntity>
    ) {
        items = list
        // There is no diffing, so each submit rebinds every visible row.
        notifyDataSetChanged()
    }
}
