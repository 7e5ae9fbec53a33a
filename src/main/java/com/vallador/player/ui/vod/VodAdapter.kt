/*
 * Shows VOD items as RecyclerView rows and fills in each row's title, rating, favourite badge,
 * watch progress bar and poster. It also gives Glide's ListPreloader poster requests for rows that
 * are about to appear. Items come in through ListAdapter diffing keyed on streamId, while
 * favourite ids and watch positions are pushed in separately and force a full rebind when they
 * change. Each holder runs either an immediate PosterLoader job or a delayed fallback load, and
 * cancelPosterWork runs before every rebind and on recycling so that a reused view gets no load
 * left over from its previous item. The caller sets glideRequestManager; while it is null,
 * preloading and clearing are skipped.
 */
package com.vallador.player.ui.vod

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.vallador.player.ResourceIds
import com.vallador.player.data.models.VodStream
import com.vallador.player.ui.HomeViewModel.Companion.FINISHED_MS
import com.vallador.player.ui.HomeViewModel.Companion.RESUME_MIN_MS
import com.vallador.player.ui.HomeViewModel.Companion.WATCHED_MS
import com.vallador.player.utils.PosterLoader
import com.vallador.player.utils.setupFocusScale
import com.vallador.player.utils.setupLongPressTouch
import kotlinx.coroutines.Job

class VodAdapter(
    private val onVodClick: (VodStream) -> Unit,
    private val onFavouriteClick: ((VodStream) -> Unit)? = null,
) : ListAdapter<VodStream, VodAdapter.ViewHolder>(DiffCallback()), ListPreloader.PreloadModelProvider<VodStream> {

    /**
     * The same target size goes to Glide preloads and to PosterLoader in bind.
     */
    val posterTargetW = 360
    val posterTargetH = 540

    var glideRequestManager: RequestManager? = null

    private var favouriteIds: Set<Int> = emptySet()
    private var watchPositions: Map<Int, Long> = emptyMap()

    init {
        // Stable ids come from streamId through getItemId, so two items with the same streamId
        // would share an id.
        setHasStableIds(true)
    }

    /**
     * A position past the end of currentList gives NO_ID instead of throwing.
     */
    override fun getItemId(position: Int): Long = currentList.getOrNull(position)?.streamId?.toLong() ?: RecyclerView.NO_ID

    private val preloadOptions =
        RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .centerCrop()

    /**
     * Returns the item only when it has a non-blank poster URL, which is either its own streamIcon
     * or one PosterLoader has cached; otherwise there is nothing to preload.
     */
    override fun getPreloadItems(position: Int): List<VodStream> {
        if (position >= currentList.size) return emptyList()
        val item = currentList[position]
        val url = resolvedUrlFor(item) ?: return emptyList()
        if (url.isBlank()) return emptyList()
        return listOf(item)
    }

    override fun getPreloadRequestBuilder(item: VodStream): RequestBuilder<*>? {
        // Returns null when no URL is known or no request manager is set, so the preloader skips
        // this item.
        val url = resolvedUrlFor(item) ?: return null
        return glideRequestManager
            ?.load(url)
            ?.apply(preloadOptions.override(posterTargetW, posterTargetH))
    }

    private fun resolvedUrlFor(item: VodStream): String? =
        item.streamIcon?.takeIf { it.isNotBlank() }
            ?: PosterLoader.getCachedPoster(PosterLoader.MediaKind.VOD.buildKey(item.streamId))

    fun updateFavouriteIds(ids: Set<Int>) {
        // Sets are compared by value, so passing an equal set again causes no rebind. A change
        // rebinds every row because the badge is not part of the diffed item.
        if (ids != favouriteIds) {
            favouriteIds = ids
            notifyDataSetChanged()
        }
    }

    fun updateWatchProgress(positions: Map<Int, Long>) {
        // Follows the same rule as updateFavouriteIds, for the progress bars.
        if (positions != watchPositions) {
            watchPositions = positions
            notifyDataSetChanged()
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivPoster: ImageView = view.findViewById(ResourceIds.ViewIds.iv_poster)
        val tvTitle: TextView = view.findViewById(ResourceIds.ViewIds.tv_title)
        val tvRating: TextView = view.findViewById(ResourceIds.ViewIds.tv_rating)
        val ivFavBadge: ImageView? = view.findViewById(ResourceIds.ViewIds.iv_fav_badge)
        val progressWatch: ProgressBar? = view.findViewById(ResourceIds.ViewIds.progress_watch)
        var posterJob: Job? = null
        private var deferredPosterRunnable: Runnable? = null

        private fun loadPosterFor(item: VodStream, title: String): Job =
            PosterLoader.loadPoster(
                imageView = ivPoster,
                kind = PosterLoader.MediaKind.VOD,
                contentId = item.streamId,
                streamIcon = item.streamIcon,
                title = title,
                targetW = posterTargetW,
                targetH = posterTargetH,
            )

        fun bind(item: VodStream) {
            val title = item.name ?: ""
            val rating = item.rating ?: ""
            tvTitle.text = title
            // Ratings that are empty, "0" or "0.0" show as blank text.
            tvRating.text = if (rating.isNotEmpty() && rating != "0" && rating != "0.0") "⭐ $rating" else ""

            ivFavBadge?.visibility = if (favouriteIds.contains(item.streamId)) View.VISIBLE else View.GONE

            // Progress is estimated against a nominal 90-minute runtime.
            val saved = watchPositions[item.streamId]
            if (saved != null && saved > RESUME_MIN_MS && saved < WATCHED_MS) {
                // Takes the position as a percent of FINISHED_MS and clamps it. A position of half
                // FINISHED_MS gives 50, a tiny ratio that truncates to 0 becomes 1, and anything
                // above 95 shows as 95.
                val pct = ((saved.toFloat() / FINISHED_MS) * 100).toInt().coerceIn(1, 95)
                progressWatch?.progress = pct
                progressWatch?.visibility = View.VISIBLE
            } else {
                progressWatch?.visibility = View.GONE
            }

            // Drops a pending fallback or running load left from this holder's previous item
            // before starting new work.
            cancelPosterWork()
            val hasPosterUrl = resolvedUrlFor(item) != null
            if (hasPosterUrl) {
                posterJob = loadPosterFor(item, title)
            } else {
                // Clearing the view and showing the placeholder stops an older poster from staying
                // visible while the fallback waits.
                glideRequestManager?.clear(ivPoster)
                ivPoster.setImageResource(ResourceIds.DrawableIds.poster_placeholder)
                val boundId = item.streamId
                // Load later, only if this holder still shows the same item.
                deferredPosterRunnable =
                    Runnable {
                        val pos = bindingAdapterPosition
                        // By the time this runs, the holder may be detached or rebound to another
                        // row. The position and streamId checks keep this item's poster from
                        // landing on a different item.
                        if (pos != RecyclerView.NO_POSITION) {
                            val current = currentList.getOrNull(pos)
                            if (current?.streamId == boundId) {
                                posterJob = loadPosterFor(item, title)
                            }
                        }
                        deferredPosterRunnable = null
                    }.also { r ->
                        itemView.postDelayed(r, DEFER_POSTER_FALLBACK_MS)
                    }
            }

            itemView.setupFocusScale(1.07f, 24f)
            itemView.setupLongPressTouch()

            itemView.setOnClickListener { onVodClick(item) }
            // The listener is only registered when a favourite callback exists; returning true
            // consumes the long press.
            if (onFavouriteClick != null) {
                itemView.setOnLongClickListener {
                    onFavouriteClick.invoke(item)
                    true
                }
            }
        }

        fun cancelPosterWork() {
            deferredPosterRunnable?.let { itemView.removeCallbacks(it) }
            deferredPosterRunnable = null
            posterJob?.cancel()
            posterJob = null
        }
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        // Recycled holders drop their pending poster work, so no load started for the old item
        // keeps running for this view.
        holder.cancelPosterWork()
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int,
    ) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(
                ResourceIds.LayoutIds.item_vod, parent, false,
            )
        return ViewHolder(view)
    }

    class DiffCallback : DiffUtil.ItemCallback<VodStream>() {
        /**
         * Two rows are the same item when their streamIds match; their contents are compared with
         * equals on VodStream.
         */
        override fun areItemsTheSame(
            a: VodStream,
            b: VodStream,
        ): Boolean = a.streamId == b.streamId

        override fun areContentsTheSame(
            a: VodStream,
            b: VodStream,
        ): Boolean = a == b
    }

    private companion object {
        /**
         * Delay before the fallback poster load for items that have no known URL.
         */
        const val DEFER_POSTER_FALLBACK_MS = 350L
    }
}
