/*
 * Resolves poster image URLs for VOD and series items and loads them into ImageViews with Glide.
 * loadPoster uses a non-blank stream icon directly, then the in-memory cache, and otherwise shows
 * the placeholder and launches resolvePoster on the IO scope. resolvePoster checks memory, then
 * the DAO store, then joins any in-flight lookup for the same key, and finally searches
 * TmdbClient, writing the result to both caches. An empty string records a lookup that found
 * nothing, so it is not retried until clearPosterCache runs.
 */
package com.vallador.player.utils

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.vallador.player.ResourceIds
import com.vallador.player.XStreamApp
import com.vallador.player.data.api.TmdbClient
import com.vallador.player.data.db.PosterCacheEntity
import com.vallador.player.data.db.StreamCacheDao
import java.util.Collections
import java.util.LinkedHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

object PosterLoader {
    enum class MediaKind(val value: String) {
        VOD("vod"),
        SERIES("series");

        /**
         * Gives keys such as "vod:42" or "series:42"; resolvePoster picks TV search by the
         * "series:" prefix.
         */
        fun buildKey(id: Int): String = "$value:$id"
    }

    /**
     * Caps concurrent TMDB searches at four across all keys.
     */
    private val limiter = Semaphore(4)
    private const val MAX_CACHE_SIZE = 2000

    // Access-ordered map that drops the least recently used entry; "" marks a known missing poster
    private val posterCache = Collections.synchronizedMap(
        object : LinkedHashMap<String, String>(256, 0.75f, true) {
            // Checked after each insert, so the map holds at most MAX_CACHE_SIZE entries; adding
            // the 2001st drops the least recently used one.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean {
                return size > MAX_CACHE_SIZE
            }
        }
    )
    /**
     * Maps a key to the job currently searching for it, so concurrent callers for that key share
     * one search.
     */
    private val inflight = Collections.synchronizedMap(mutableMapOf<String, Job>())
    /**
     * SupervisorJob keeps one failed lookup from cancelling the other lookups in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val posterOptions = RequestOptions()
        .placeholder(ResourceIds.DrawableIds.poster_placeholder)
        .error(ResourceIds.DrawableIds.poster_placeholder)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .centerCrop()

    fun getCachedPoster(key: String): String? = posterCache[key]

    fun clearPosterCache() {
        posterCache.clear()
        // The database clear runs on the IO scope, and any exception from it is ignored.
        scope.launch {
            try {
                XStreamApp.instance.streamCacheDao.clearPosters()
            } catch (_: Exception) {
            }
        }
    }

    fun loadPoster(
        imageView: ImageView,
        kind: MediaKind,
        contentId: Int,
        streamIcon: String?,
        title: String,
        targetW: Int,
        targetH: Int
    ): Job {
        val directUrl = streamIcon?.takeIf { it.isNotBlank() }
        if (directUrl != null) {
            loadInto(imageView, directUrl, targetW, targetH)
            // A completed Job lets callers handle every path the same way, for example by joining
            // or cancelling it.
            return Job().apply { complete() }
        }

        val cacheKey = kind.buildKey(contentId)
        val cached = posterCache[cacheKey]
        if (cached != null) {
            if (cached.isNotBlank()) {
                loadInto(imageView, cached, targetW, targetH)
            } else {
                showPlaceholder(imageView)
            }
            return Job().apply { complete() }
        }

        // Clearing first cancels any earlier Glide request on a recycled view and hides its old
        // image while the lookup runs.
        showPlaceholder(imageView)
        return scope.launch {
            val resolved = resolvePoster(cacheKey, title)
            // Glide and view calls run on the main thread; on a blank result the placeholder set
            // earlier stays.
            withContext(Dispatchers.Main) {
                if (resolved.isNotBlank()) {
                    loadInto(imageView, resolved, targetW, targetH)
                }
            }
        }
    }

    fun prefetchPoster(kind: MediaKind, contentId: Int, query: String) {
        val cacheKey = kind.buildKey(contentId)
        // Known-missing entries ("") also count as present, so prefetch does not search for them
        // again.
        if (posterCache.containsKey(cacheKey)) return

        scope.launch {
            resolvePoster(cacheKey, query)
        }
    }

    private fun showPlaceholder(target: ImageView) {
        Glide.with(target.context).clear(target)
        target.setImageResource(ResourceIds.DrawableIds.poster_placeholder)
    }

    private fun loadInto(target: ImageView, url: String, width: Int, height: Int) {
        val options = if (width > 0 && height > 0) {
            // Cloning keeps the override, e.g. 300x450, out of the shared posterOptions.
            posterOptions.clone().override(width, height)
        } else {
            posterOptions
        }
        Glide.with(target.context)
            .load(url)
            .apply(options)
            .into(target)
    }

    private suspend fun cacheMissingPoster(cacheKey: String, dao: StreamCacheDao?) {
        posterCache[cacheKey] = ""
        try {
            dao?.putPoster(
                PosterCacheEntity(
                    key = cacheKey,
                    url = "",
                    source = "none",
                    cachedAt = System.currentTimeMillis()
                )
            )
        } catch (_: Exception) {
        }
    }

    private suspend fun resolvePoster(cacheKey: String, query: String): String {
        // Checked again because another coroutine may have filled the key since the caller looked.
        posterCache[cacheKey]?.let { return it }

        // If the DAO cannot be reached, dao is null and the lookup uses memory and TMDB only.
        val dao = try { XStreamApp.instance.streamCacheDao } catch (_: Exception) { null }
        val stored = try { dao?.getPoster(cacheKey) } catch (_: Exception) { null }
        stored?.let { cached ->
            posterCache[cacheKey] = cached.url
            return cached.url
        }

        // Another caller is already resolving this key; wait for its result
        val existingJob = inflight[cacheKey]
        if (existingJob != null) {
            try {
                existingJob.join()
            } catch (_: Exception) {
            }
            // The joined job has written posterCache; if the entry is gone, for example evicted,
            // this returns "".
            return posterCache[cacheKey].orEmpty()
        }

        // A blank query cannot be searched, so it is recorded as missing in both caches.
        if (query.isBlank()) {
            cacheMissingPoster(cacheKey, dao)
            return ""
        }

        val job = scope.launch {
            limiter.withPermit {
                val poster = try {
                    if (cacheKey.startsWith("series:")) {
                        TmdbClient.searchTvPoster(query)
                    } else {
                        TmdbClient.searchMoviePoster(query)
                    }
                } catch (_: Exception) {
                    null
                }
                // A failed search or no match becomes "", so misses are cached too.
                val resolved = poster.orEmpty()
                posterCache[cacheKey] = resolved
                try {
                    dao?.putPoster(
                        PosterCacheEntity(
                            key = cacheKey,
                            url = resolved,
                            source = if (resolved.isBlank()) "none" else "tmdb",
                            cachedAt = System.currentTimeMillis()
                        )
                    )
                } catch (_: Exception) {
                }
            }
        }

        // Registered before joining so callers arriving meanwhile wait on this job instead of
        // searching again.
        inflight[cacheKey] = job
        try {
            job.join()
        } catch (_: Exception) {
        }
        // Removed once finished so later callers read posterCache rather than a completed job.
        inflight.remove(cacheKey)

        return posterCache[cacheKey].orEmpty()
    }
}
