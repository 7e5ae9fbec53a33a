/*
 * Shows mixed search results (live channels, movies and series) in one RecyclerView, each row with
 * an icon, a name and a colored type label. The caller hands over a whole list through submitList,
 * which replaces the rows and redraws all of them. Each bound row sends its click to whichever of
 * the three callbacks matches its item's kind. Images load through Glide, and a placeholder is
 * used when the URL is empty or loading fails.
 */
package com.vallador.player.ui.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.vallador.player.ResourceIds
import com.vallador.player.data.models.LiveStream
import com.vallador.player.data.models.SeriesStream
import com.vallador.player.data.models.VodStream
import com.vallador.player.utils.setupFocusScale

class SearchAdapter(
    private val onLiveClick: (LiveStream) -> Unit,
    private val onVodClick: (VodStream) -> Unit,
    private val onSeriesClick: (SeriesStream) -> Unit
) : RecyclerView.Adapter<SearchAdapter.ViewHolder>() {

    private var items = listOf<SearchItem>()

    /**
     * Keeps the given list reference without copying it, and rebinds every visible row because no
     * diff is computed.
     */
    fun submitList(list: List<SearchItem>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(ResourceIds.LayoutIds.item_search, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivIcon: ImageView = view.findViewById(ResourceIds.ViewIds.iv_icon)
        val tvName: TextView  = view.findViewById(ResourceIds.ViewIds.tv_name)
        val tvType: TextView  = view.findViewById(ResourceIds.ViewIds.tv_type)

        fun bind(item: SearchItem) {
            // Runs on every bind, so recycled rows also get the scale-on-focus effect.
            itemView.setupFocusScale(1.025f)
            when (item) {
                is SearchItem.Live -> {
                    tvName.text = item.stream.name
                    tvType.text = "📺 Live TV"
                    tvType.setTextColor(itemView.context.getColor(ResourceIds.ColorIds.type_live))
                    loadIcon(item.stream.streamIcon)
                    // The listener is set again on each bind, so a recycled row never fires the
                    // callback for the item it showed before.
                    itemView.setOnClickListener { onLiveClick(item.stream) }
                }
                is SearchItem.Vod -> {
                    tvName.text = item.stream.name
                    // The rating suffix appears only when the rating is non-empty and not exactly
                    // "0". For example, "7.5" gives "🎬 Movie • ⭐7.5", while "0" or "" gives just
                    // "🎬 Movie".
                    tvType.text = "🎬 Movie" + if (item.stream.rating.isNotEmpty() && item.stream.rating != "0")
                        " • ⭐${item.stream.rating}" else ""
                    tvType.setTextColor(itemView.context.getColor(ResourceIds.ColorIds.type_movie))
                    loadIcon(item.stream.streamIcon)
                    itemView.setOnClickListener { onVodClick(item.stream) }
                }
                is SearchItem.Series -> {
                    tvName.text = item.stream.name
                    tvType.text = "📺 Series" + if (item.stream.rating.isNotEmpty() && item.stream.rating != "0")
                        " • ⭐${item.stream.rating}" else ""
                    tvType.setTextColor(itemView.context.getColor(ResourceIds.ColorIds.type_series))
                    // Series rows take their image from cover rather than streamIcon.
                    loadIcon(item.stream.cover)
                    itemView.setOnClickListener { onSeriesClick(item.stream) }
                }
            }
        }

        /**
         * A non-empty URL is loaded cropped to a circle, showing the placeholder while loading and
         * on error. An empty URL skips Glide and sets the placeholder directly.
         */
        private fun loadIcon(url: String) {
            if (url.isNotEmpty()) Glide.with(ivIcon).load(url).circleCrop()
                .placeholder(ResourceIds.DrawableIds.ic_placeholder)
                .error(ResourceIds.DrawableIds.ic_placeholder)
                .into(ivIcon)
            else ivIcon.setImageResource(ResourceIds.DrawableIds.ic_placeholder)
        }
    }
}
