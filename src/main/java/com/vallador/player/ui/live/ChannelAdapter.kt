/*
 * Binds a list of live channels to RecyclerView rows, each showing the channel's name, number or
 * catchup label, logo, current programme with a progress bar, favourite icon and a now-playing
 * marker. The adapter keeps three pieces of shared state: the EPG map, the playing stream id and
 * the favourite ids. The holder reads these while binding. The update methods replace that state
 * and notify every row with a payload string, so the partial-bind path redraws only that part. A
 * full bind asks for missing EPG through onEpgLoad, and a row click moves the playing marker
 * before calling onChannelClick.
 */
package com.vallador.player.ui.live

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.vallador.player.ResourceIds
import com.vallador.player.data.models.EpgEntry
import com.vallador.player.data.models.EpgResponse
import com.vallador.player.data.models.LiveStream
import com.vallador.player.utils.ClickDebouncer
import com.vallador.player.utils.TouchFocusHelper

/**
 * Channel list adapter for the Live TV screen.
 *
 * Features:
 * - DiffUtil for efficient list updates
 * - EPG current programme with live progress bar
 * - Favourite toggle button
 * - Now-playing indicator (animated dot + selected state)
 * - TV catchup badge
 */
class ChannelAdapter(
    private val onChannelClick: (LiveStream) -> Unit,
    private val onEpgLoad: (streamId: Int) -> Unit,
    val onChannelFocus: ((LiveStream) -> Unit)? = null,
    private val onChannelLongClick: ((LiveStream) -> Unit)? = null,
    private val onFavouriteClick: ((LiveStream) -> Unit)? = null
) : ListAdapter<LiveStream, ChannelAdapter.ViewHolder>(DiffCallback()) {

    /**
     * Payload tokens passed to the notify calls and matched in the three-argument
     * onBindViewHolder; each one selects a single partial bind.
     */
    companion object {
        private const val PAYLOAD_EPG       = "epg"
        private const val PAYLOAD_FAV       = "fav"
        private const val PAYLOAD_PLAYING   = "playing"
    }

    /** Map of streamId → EpgResponse */
    private var epgMap: Map<Int, EpgResponse> = emptyMap()

    /** Currently-playing stream ID */
    private var playingStreamId: Int = -1

    /** Favourite IDs */
    private var favouriteIds: Set<Int> = emptySet()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(ResourceIds.LayoutIds.itemChannel, parent, false)
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * RecyclerView can merge several payloads into one list, so each token is checked separately
     * and a row can get more than one partial bind. An empty list means a full bind.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            holder.bind(getItem(position))
            return
        }
        val item = getItem(position)
        if (PAYLOAD_EPG in payloads)     holder.bindEpg(item)
        if (PAYLOAD_FAV in payloads)     holder.bindFav(item)
        if (PAYLOAD_PLAYING in payloads) holder.bindPlaying(item)
    }

    /** Refreshes the EPG progress bar without rebinding the whole list. */
    fun refreshEpgProgress() {
        // Skipped while no EPG is loaded, since every row would only hide its EPG views again.
        if (epgMap.isNotEmpty()) notifyItemRangeChanged(0, itemCount, PAYLOAD_EPG)
    }

    /**
     * Map equality compares entries, so a new map with the same contents returns early and no rows
     * are notified.
     */
    fun updateEpg(newEpgMap: Map<Int, EpgResponse>) {
        if (newEpgMap == epgMap) return
        epgMap = newEpgMap
        notifyItemRangeChanged(0, itemCount, PAYLOAD_EPG)
    }

    /**
     * A set with equal contents returns early, as for the EPG map.
     */
    fun updateFavouriteIds(ids: Set<Int>) {
        if (ids == favouriteIds) return
        favouriteIds = ids
        notifyItemRangeChanged(0, itemCount, PAYLOAD_FAV)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivLogo       : ImageView   = view.findViewById(ResourceIds.ViewIds.ivLogo)
        val tvName       : TextView    = view.findViewById(ResourceIds.ViewIds.tvName)
        val tvEpg        : TextView    = view.findViewById(ResourceIds.ViewIds.tvEpg)
        val tvNum        : TextView    = view.findViewById(ResourceIds.ViewIds.tvNum)
        val btnFav       : ImageButton = view.findViewById(ResourceIds.ViewIds.btnFav)
        val progressEpg  : ProgressBar = view.findViewById(ResourceIds.ViewIds.progressEpg)
        val nowPlayingDot: View        = view.findViewById(ResourceIds.ViewIds.nowPlayingDot)

        fun bind(item: LiveStream) {
            tvName.text = item.name
            // Rows with tvArchive equal to 1 show the catchup label instead of the number; num 12
            // without archive shows "#12".
            tvNum.text  = if (item.tvArchive == 1) "\u23ea CATCHUP" else "#${item.num}"

            // Channel logo
            if (item.streamIcon.isNotEmpty()) {
                // The logo is decoded at 88 by 88 pixels, and the placeholder shows while loading
                // and on error.
                Glide.with(ivLogo)
                    .load(item.streamIcon)
                    .placeholder(ResourceIds.DrawableIds.channelPlaceholder)
                    .error(ResourceIds.DrawableIds.channelPlaceholder)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(88, 88)
                    .into(ivLogo)
            } else {
                // Rows are recycled, so without this a row with no icon could keep the previous
                // channel's logo.
                ivLogo.setImageResource(ResourceIds.DrawableIds.channelPlaceholder)
            }

            bindEpg(item)
            // A row without EPG asks for it once per full bind, not on every progress tick. Posted:
            // a cached answer comes back at once, and rows can't be changed during a layout.
            if (epgMap[item.streamId] == null) itemView.post { onEpgLoad(item.streamId) }
            // The partial-bind path uses the same two helpers, so full and partial binds set the
            // same state.
            bindPlaying(item)
            bindFav(item)

            // Favourite button
            btnFav.isFocusable = false
            // The button can't take focus, so D-pad focus stays on the row.
            btnFav.isFocusableInTouchMode = false
            if (onFavouriteClick != null) {
                btnFav.visibility = View.VISIBLE
                TouchFocusHelper.setupLongPressTouch(btnFav)
                btnFav.setOnClickListener { onFavouriteClick.invoke(item) }
            } else {
                btnFav.visibility = View.GONE
            }

            // The new id is stored before notifying, so the rebinds see it. The old row is found
            // in currentList by id because its position may have changed, and -1 means nothing was
            // playing. Clicking the playing channel again re-notifies only its own row.
            itemView.setOnClickListener {
                val previousId = playingStreamId
                playingStreamId = item.streamId
                if (previousId != -1 && previousId != item.streamId) {
                    val previousPosition = currentList.indexOfFirst { it.streamId == previousId }
                    if (previousPosition >= 0) notifyItemChanged(previousPosition, PAYLOAD_PLAYING)
                }
                notifyItemChanged(bindingAdapterPosition, PAYLOAD_PLAYING)
                onChannelClick(item)
            }

            TouchFocusHelper.setupLongPressTouch(itemView)

            // Focus effects
            TouchFocusHelper.setupFocusScale(itemView, scaleFocused = 1.04f, elevationFocused = 20f) { isFocused ->
                tvName.alpha = if (isFocused) 1.0f else 0.94f
                tvEpg.alpha  = if (isFocused) 1.0f else 0.82f
                tvNum.alpha  = if (isFocused) 1.0f else 0.82f
                ivLogo.alpha = if (isFocused) 1.0f else 0.88f
                // onChannelFocus fires only when the row gains focus, not when it loses it.
                if (isFocused) onChannelFocus?.invoke(item)
            }

            // Long press preview
            if (onChannelLongClick != null) {
                itemView.setOnLongClickListener {
                    // When ClickDebouncer reports throttling, the long press is dropped but still
                    // consumed.
                    if (!ClickDebouncer.isThrottled()) {
                        onChannelLongClick.invoke(item)
                    }
                    true // Consume long-click so it doesn't repeat as a normal click
                }
            } else {
                // Clears a listener left by an earlier bind of this recycled holder.
                itemView.setOnLongClickListener(null)
            }
        }

        /**
         * Timestamps are in epoch seconds. The current entry is the first one in list order whose
         * start is between 1 and now, inclusive, and whose stop is after now. An entry starting at
         * 0 is never picked.
         */
        fun bindEpg(item: LiveStream) {
            val epg = epgMap[item.streamId]
            val now = System.currentTimeMillis() / 1000L
            val current: EpgEntry? = epg?.epgListings?.firstOrNull {
                it.startTimestamp in 1..now && it.stopTimestamp > now
            }
            if (current != null) {
                // Titles are usually Base64-encoded; plain titles (even ones that fit the Base64
                // alphabet) are shown as they are.
                val displayTitle = current.decodedTitle()

                if (displayTitle.isNotEmpty()) {
                    tvEpg.text = displayTitle
                    tvEpg.visibility = View.VISIBLE
                } else {
                    tvEpg.visibility = View.GONE
                }

                // Progress bar
                val total   = current.stopTimestamp - current.startTimestamp
                val elapsed = now - current.startTimestamp
                if (total > 0) {
                    // Progress is in thousandths. For start 1000, stop 4600 and now 1900, elapsed
                    // 900 times 1000 divided by 3600 gives 250. coerceIn keeps the result within 0
                    // to 1000.
                    val progress = (elapsed * 1000L / total).toInt().coerceIn(0, 1000)
                    progressEpg.progress = progress
                    progressEpg.visibility = View.VISIBLE
                } else {
                    progressEpg.visibility = View.GONE
                }
            } else {
                tvEpg.visibility = View.GONE
                progressEpg.visibility = View.GONE
            }
        }

        fun bindFav(item: LiveStream) {
            // Favourite state comes from the adapter's id set, not from the item.
            val isFav = item.streamId in favouriteIds
            btnFav.setImageResource(if (isFav) ResourceIds.DrawableIds.favourite else ResourceIds.DrawableIds.favouriteOutline)
            btnFav.setColorFilter(
                if (isFav) itemView.context.getColor(ResourceIds.ColorIds.favouriteActive)
                else itemView.context.getColor(ResourceIds.ColorIds.favouriteInactive)
            )
        }

        fun bindPlaying(item: LiveStream) {
            val isPlaying = item.streamId == playingStreamId
            itemView.isSelected = isPlaying

            if (isPlaying) {
                nowPlayingDot.visibility = View.VISIBLE
                // A new animation is loaded and started each time the playing row is bound, so
                // every playing notification restarts the blink.
                val blinkAnim = AnimationUtils.loadAnimation(
                    itemView.context, ResourceIds.AttrIds.nowPlaying
                )
                nowPlayingDot.startAnimation(blinkAnim)
            } else {
                // Rows are recycled, so the blink from a formerly playing row has to be stopped
                // here.
                nowPlayingDot.clearAnimation()
                nowPlayingDot.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Rows are matched by streamId and compared with equals. getChangePayload isn't overridden, so
     * a content change arrives with empty payloads and gets a full bind.
     */
    class DiffCallback : DiffUtil.ItemCallback<LiveStream>() {
        override fun areItemsTheSame(a: LiveStream, b: LiveStream) = a.streamId == b.streamId
        override fun areContentsTheSame(a: LiveStream, b: LiveStream) = a == b
    }
}
