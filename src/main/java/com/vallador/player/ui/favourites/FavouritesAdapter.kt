/*
 * Renders favourite entries as list rows, each with a type label, an icon and a remove button, and
 * forwards clicks to the two callbacks given at construction. ListAdapter diffs each submitted
 * list through DiffCallback, which matches rows by streamId and rebinds a row only when its entity
 * compares unequal. ViewHolder looks up its views once when created, and bind runs for every
 * position shown. bind resets the text, the image and both click listeners, so a recycled row
 * never keeps the previous item's values.
 */
package com.vallador.player.ui.favourites

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.vallador.player.ResourceIds
import com.vallador.player.data.db.FavouriteEntity
import com.vallador.player.utils.TouchFocusHelper

class FavouritesAdapter(
    private val onItemClick: (FavouriteEntity) -> Unit,
    private val onRemoveClick: (FavouriteEntity) -> Unit
) : ListAdapter<FavouriteEntity, FavouritesAdapter.ViewHolder>(DiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(ResourceIds.LayoutIds.itemFavourite, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivIcon: ImageView = view.findViewById(ResourceIds.ViewIds.ivFavouriteIcon)
        val tvName: TextView = view.findViewById(ResourceIds.ViewIds.tvFavouriteName)
        val tvType: TextView = view.findViewById(ResourceIds.ViewIds.tvFavouriteType)
        val btnRemove: ImageButton = view.findViewById(ResourceIds.ViewIds.btnRemoveFavourite)

        fun bind(item: FavouriteEntity) {
            tvName.text = item.name
            // Any type outside the three known strings is shown raw; for example, "radio" is
            // displayed as "radio".
            tvType.text = when (item.type) {
                "live" -> "📺 Live TV"
                "vod" -> "🎬 Movie"
                "series" -> "📺 Series"
                else -> item.type
            }

            // An empty URL skips the network load entirely; placeholder and error share the live
            // icon, so a failed load looks the same as a missing live-TV icon.
            if (item.streamIcon.isNotEmpty()) {
                Glide.with(ivIcon)
                    .load(item.streamIcon)
                    .placeholder(ResourceIds.DrawableIds.icLiveTv)
                    .error(ResourceIds.DrawableIds.icLiveTv)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(88, 88)
                    .into(ivIcon)
            } else {
                // The fallback is chosen by type, and live and unknown types both get the live-TV
                // drawable.
                ivIcon.setImageResource(when (item.type) {
                    "vod" -> ResourceIds.DrawableIds.icMovie
                    "series" -> ResourceIds.DrawableIds.icSeries
                    else -> ResourceIds.DrawableIds.icLiveTv
                })
            }

            TouchFocusHelper.setupFocusScale(itemView, 1.025f)
            TouchFocusHelper.setupLongPressTouch(itemView)
            // The listener is set again on every bind so that the lambda captures the item
            // currently shown in this row.
            itemView.setOnClickListener { onItemClick(item) }

            TouchFocusHelper.setupLongPressTouch(btnRemove)
            btnRemove.setOnClickListener { onRemoveClick(item) }
        }
    }

    class DiffCallback : DiffUtil.ItemCallback<FavouriteEntity>() {
        /**
         * Identity is streamId alone: an entry with the same streamId but a new name is the same
         * item with changed contents, so it is rebound in place instead of removed and inserted.
         */
        override fun areItemsTheSame(oldItem: FavouriteEntity, newItem: FavouriteEntity) =
            oldItem.streamId == newItem.streamId
        override fun areContentsTheSame(oldItem: FavouriteEntity, newItem: FavouriteEntity) =
            oldItem == newItem
    }
}
