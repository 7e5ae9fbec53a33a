/*
 * Binds series items to poster cards in a RecyclerView, showing title, rating, a favourite badge
 * and a watch-progress bar. The list arrives through ListAdapter diffing, while favourite ids and
 * watch positions are pushed in separately and force a full rebind when they change. Posters load
 * at once when a URL can be resolved from the item or from PosterLoader's cache; otherwise a
 * placeholder shows and a delayed load runs only if the holder still shows the same series. Glide
 * preloading uses the same URL resolution, and produces no requests until glideRequestManager is
 * set.
 */
package com.vallador.player.ui.series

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
import com.vallador.player.data.models.SeriesStream
import com.vallador.player.ui.HomeViewModel.Companion.FINISHED_MS
import com.vallador.player.ui.HomeViewModel.Companion.RESUME_MIN_MS
import com.vallador.player.ui.HomeViewModel.Companion.WATCHED_MS
import com.vallador.player.utils.PosterLoader
import com.vallador.player.utils.TouchFocusHelper

import kotlinx.coroutines.Job

class SeriesAdapter(
    private val onSeriesClick: (SeriesStream) -> Unit,
    private val onFavouriteClick: ((SeriesStream) -> Unit)? = null,
) : ListAdapter<SeriesStream, SeriesAdapter.ViewHolder>(DiffCallback()), ListPreloader.PreloadModelProvider<SeriesStream> {

    /**
     * Keyed by seriesId and replaced as a whole by the update methods below.
     */
    private var favouriteIds: Set<Int> = emptySet()
    private var watchPositions: Map<Int, Long> = emptyMap()

    /**
     * While null, preloading yields no request builder and bind skips clearing the old Glide
     * request.
     */
    var glideRequestManager: RequestManager? = null

    /** Ids of series with watch history. */
    var recentIds: Set<Int> = emptySet()

    /**
     * Returns the item only when a non-blank URL resolves; the blank check covers a cached value,
     * since the cover and backdrop candidates are already filtered for blanks.
     */
    override fun getPreloadItems(position: Int): List<SeriesStream> {
        if (position >= currentList.size) return emptyList()
        val item = currentList[position]
        val url = resolvedUrlFor(item) ?: return emptyList()
        return if (url.isNotBlank()) listOf(item) else emptyList()
    }

    /**
     * Requests are sized posterTargetW by posterTargetH, the same dimensions loadPosterFor passes
     * to PosterLoader, with center crop and full disk caching.
     */
    override fun getPreloadRequestBuilder(item: SeriesStream): RequestBuilder<*>? {
        val url = resolvedUrlFor(item) ?: return null
        return glideRequestManager
            ?.load(url)
            ?.apply(preloadOptions.override(posterTargetW, posterTargetH))
    }

    /**
     * The equality check skips a redundant full rebind; a full rebind is used because any row's
     * badge may change.
     */
    fun updateFavouriteIds(ids: Set<Int>) {
        if (ids != favouriteIds) {
            favouriteIds = ids
            notifyDataSetChanged()
        }
    }

    fun updateWatchProgress(positions: Map<Int, Long>) {
        if (positions != watchPositions) {
            watchPositions = positions
            notifyDataSetChanged()
        }
    }


    private companion object {
        /** Delay before loading posters that have no direct URL. */
        const val DEFER_POSTER_FALLBACK_MS = 350L
    }
    val posterTargetW = 360
    val posterTargetH = 540

    /**
     * Ids come from seriesId, and an out-of-range position gives NO_ID.
     */
    init { setHasStableIds(true) }
    override fun getItemId(position: Int): Long = currentList.getOrNull(position)?.seriesId?.toLong() ?: RecyclerView.NO_ID

    /**
     * Tries the cover, then the first backdrop entry, then the cached SERIES poster. For example,
     * a blank cover with a blank first backdrop falls through to the cache, even if later backdrop
     * entries are filled.
     */
    private fun resolvedUrlFor(item: SeriesStream): String? {
        val fromApi =
            item.cover?.takeIf { it.isNotBlank() }
                ?: item.backdropPath?.firstOrNull()?.takeIf { it.isNotBlank() }

        return fromApi ?: PosterLoader.getCachedPoster(
            PosterLoader.MediaKind.SERIES.buildKey(item.seriesId)
        )
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var posterJob: Job? = null

        /** Pending poster load, posted when no direct URL is known yet. */
        private var deferredPosterRunnable: Runnable? = null

        val ivPoster: ImageView = view.findViewById(ResourceIds.ViewIds.iv_poster)
        val tvTitle:  TextView  = view.findViewById(ResourceIds.ViewIds.tv_title)
        val tvRating: TextView  = view.findViewById(ResourceIds.ViewIds.tv_rating)
        val ivFavBadge: ImageView? = view.findViewById(ResourceIds.ViewIds.iv_fav_badge)
        val progressWatch: ProgressBar? = view.findViewById(ResourceIds.ViewIds.progress_watch)

        fun bind(item: SeriesStream) {
            val name = item.name ?: ""
            val rating = item.rating ?: ""
            tvTitle.text = name
            // A rating of "0" or "0.0" is treated as no rating.
            tvRating.text = if (rating.isNotEmpty() && rating != "0" && rating != "0.0") "⭐ $rating" else ""

            ivFavBadge?.visibility = if (favouriteIds.contains(item.seriesId)) View.VISIBLE else View.GONE
            val watchMs = watchPositions[item.seriesId]
            // The bar shows only for positions strictly between RESUME_MIN_MS and WATCHED_MS. The
            // percent is taken against FINISHED_MS and clamped to 1..95, so a position a quarter
            // of FINISHED_MS gives 25.
            if (watchMs != null && watchMs > RESUME_MIN_MS && watchMs < WATCHED_MS) {
                val pct = (watchMs.toFloat() / FINISHED_MS * 100).toInt().coerceIn(1, 95)
                progressWatch?.progress = pct
                progressWatch?.visibility = View.VISIBLE
            } else progressWatch?.visibility = View.GONE

            // This becomes streamIcon and is null when only a cached poster exists.
            val directCover =
                item.cover?.takeIf { it.isNotBlank() }
                    ?: item.backdropPath?.firstOrNull()?.takeIf { it.isNotBlank() }

            // Earlier work must stop first, so a job or runnable from a previous binding of this
            // recycled holder cannot write into the row.
            cancelPosterWork()

            if (resolvedUrlFor(item) != null) {
                posterJob = loadPosterFor(item, name, directCover)
            } else {
                // Drops any image still loading for the previous item, then shows the placeholder
                // during the delay.
                glideRequestManager?.clear(ivPoster)
                ivPoster.setImageResource(ResourceIds.DrawableIds.poster_placeholder)
                val boundId = item.seriesId
                deferredPosterRunnable =
                    Runnable {
                        // The holder may have been rebound or moved during the delay, so the load
                        // runs only if it still sits at a valid position holding the same
                        // seriesId.
                        val pos = bindingAdapterPosition
                        if (pos != RecyclerView.NO_POSITION) {
                            val current = currentList.getOrNull(pos)
                            if (current != null && current.seriesId == boundId) {
                                posterJob = loadPosterFor(item, name, directCover)
                            }
                        }
                        deferredPosterRunnable = null
                    }
                // The property was assigned just above, so the non-null assertion holds here.
                itemView.postDelayed(deferredPosterRunnable!!, DEFER_POSTER_FALLBACK_MS)
            }

            TouchFocusHelper.setupFocusScale(itemView, 1.07f, 24f)
            TouchFocusHelper.setupLongPressTouch(itemView)

            itemView.setOnClickListener { onSeriesClick(item) }
            // A long-click listener is attached only when a favourite callback was supplied.
            if (onFavouriteClick != null) {
                itemView.setOnLongClickListener {
                    onFavouriteClick.invoke(item)
                    true
                }
            }
        }

        private fun loadPosterFor(item: SeriesStream, name: String, directCover: String?): Job =
            PosterLoader.loadPoster(
                imageView = ivPoster,
                kind = PosterLoader.MediaKind.SERIES,
                contentId = item.seriesId,
                streamIcon = directCover,
                title = name,
                targetW = posterTargetW,
                targetH = posterTargetH,
            )

        /**
         * Removes a pending deferred load and cancels a running job; with nothing pending it does
         * nothing.
         */
        fun cancelPosterWork() {
            deferredPosterRunnable?.let(itemView::removeCallbacks)
            deferredPosterRunnable = null
            posterJob?.cancel()
            posterJob = null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(ResourceIds.LayoutIds.item_series, parent, false))

    /**
     * Stops poster work so a recycled holder does not keep loading an image for an item it no
     * longer shows.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        holder.cancelPosterWork()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(getItem(position))

    private val preloadOptions =
        RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .centerCrop()

    class DiffCallback : DiffUtil.ItemCallback<SeriesStream>() {
        // Identity is by seriesId and contents by equals, so an item whose fields change keeps its
        // row and is rebound.
        override fun areItemsTheSame(a: SeriesStream, b: SeriesStream) = a.seriesId == b.seriesId
        override fun areContentsTheSame(a: SeriesStream, b: SeriesStream) = a == b
    }
}
