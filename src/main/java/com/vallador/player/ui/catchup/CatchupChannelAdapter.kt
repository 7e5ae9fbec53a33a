/*
 * Binds a list of live streams to catchup rows that show the channel name, the archive length in
 * days and a logo loaded with Glide. submitList replaces the whole list and redraws every row.
 * Each bound row passes a click to the lambda given to the constructor, along with that row's
 * stream.
 */
package com.vallador.player.ui.catchup

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.vallador.player.R
import com.vallador.player.data.models.LiveStream
import com.vallador.player.utils.setupFocusScale
import com.vallador.player.utils.setupLongPressTouch

class CatchupChannelAdapter(
    private val onClick: (LiveStream) -> Unit
) : RecyclerView.Adapter<CatchupChannelAdapter.ViewHolder>() {

    /**
     * Current rows; this starts empty, so getItemCount is zero until submitList is called.
     */
    private var items: List<LiveStream> = emptyList()

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivLogo: ImageView  = view.findViewById(R.id.ivLogo)
        val tvName: TextView   = view.findViewById(R.id.tvName)
        val tvEpg: TextView    = view.findViewById(R.id.tvEpg)
        val tvNum: TextView    = view.findViewById(R.id.tvNum)

        fun bind(item: LiveStream) {
            tvName.text = item.name
            // Shows the archive length, so for example a duration of 7 shows as "7d archive".
            tvNum.text = "${item.tvArchiveDuration}d archive"
            tvEpg.text = "⏪ Tap to view catchup programs"

            // An empty icon URL skips Glide and shows the placeholder directly; a failed load
            // falls back to the same placeholder.
            if (item.streamIcon.isNotEmpty()) {
                Glide.with(ivLogo).load(item.streamIcon)
                    .placeholder(R.drawable.ic_channel_placeholder).error(R.drawable.ic_channel_placeholder).into(ivLogo)
            } else {
                ivLogo.setImageResource(R.drawable.ic_channel_placeholder)
            }

            // Rows are made focusable, including in touch mode, and clickable, so they can hold
            // focus under key navigation as well as respond to taps.
            itemView.apply {
                isFocusable = true
                isFocusableInTouchMode = true
                isClickable = true
            }
            itemView.setupFocusScale(1.025f)
            itemView.setupLongPressTouch()
            // The listener is set again on every bind because holders are recycled, so a click
            // always reports the stream currently bound to the row.
            itemView.setOnClickListener { onClick(item) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_catchup_channel, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position])
    override fun getItemCount() = items.size

    fun submitList(list: List<LiveStream>) {
        // Stores the given list reference itself rather than a copy.
        items = list
        notifyDataSetChanged()
    }
}
