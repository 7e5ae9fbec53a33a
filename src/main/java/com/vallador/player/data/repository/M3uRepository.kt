/*
 * Loads an M3U playlist and an optional XMLTV guide and serves them as categories, stream lists,
 * playback URLs and EPG data through Result-returning calls. The playlist is downloaded and
 * indexed once, in ensurePlaylist, and the index is also kept in a process-wide map keyed by the
 * two URLs, so later instances built with the same URLs skip the download. Live and VOD stream
 * lists are built from that index lazily, the first time they are asked for. The XMLTV guide is
 * loaded separately by ensureEpg after the playlist, because the EPG URL can come from the
 * playlist header. The URL getters only search lists already built, and invalidate clears
 * everything so the next call downloads again.
 */
package com.vallador.player.data.repository

import com.vallador.player.data.api.M3uParser
import com.vallador.player.data.api.XmltvParser
import com.vallador.player.data.models.AccountInfoResponse
import com.vallador.player.data.models.Category
import com.vallador.player.data.models.EpgResponse
import com.vallador.player.data.models.LiveStream
import com.vallador.player.data.models.SeriesInfo
import com.vallador.player.data.models.SeriesStream
import com.vallador.player.data.models.ServerInfo
import com.vallador.player.data.models.UserInfo
import com.vallador.player.data.models.VodInfo
import com.vallador.player.data.models.VodStream
import com.vallador.player.utils.StreamLog
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds per-instance caches that start as null and are filled on demand; m3uUrl and userEpgUrl
 * together pick the shared cache entry.
 */
class M3uRepository(
    val m3uUrl: String,
    private val userEpgUrl: String = ""
) {
    private var playlistIndex: M3uParser.M3uIndex? = null
    private var liveStreamCache: List<LiveStream>? = null
    private var vodStreamCache: List<VodStream>? = null
    /** EPG URL in effect after playlist load (header or user override). */
    fun getResolvedEpgUrl(): String = epgUrlResolved
    private var seriesStreamCache: List<SeriesStream>? = null
    private var liveCategoryCache: List<Category>? = null
    private var vodCategoryCache: List<Category>? = null
    private var seriesCategoryCache: List<Category>? = null
    private var xmltvGuide: XmltvParser.XmltvGuide? = null
    private var epgUrlResolved: String = ""

    /**
     * Checks three places in turn: the instance's own index, then the shared map, and only then
     * the network. onProgress is called only during a real download, with the running count of
     * unique entries. It is never called on a cache hit. Each successful run also resets the
     * category and series caches from the index.
     */
    private suspend fun ensurePlaylist(onProgress: ((Int) -> Unit)? = null): M3uParser.M3uIndex =
        withContext(Dispatchers.IO) {
            playlistIndex?.let { return@withContext it }
            val key = cacheKey(m3uUrl, userEpgUrl)
            val index = playlistMemoryCache[key]
                ?: run {
                    StreamLog.info(
                        "M3uRepository",
                        "downloading static M3U index from ${StreamLog.maskUrl(m3uUrl)}..."
                    )
                    M3uParser.parseIndexFromUrl(m3uUrl) { result ->
                        onProgress?.invoke(result.uniqueEntries)
                        // Logs only when the count is a multiple of 2000, for example at 2000 and
                        // 4000, so a large playlist does not flood the log.
                        if (result.uniqueEntries % 2000 == 0) {
                            StreamLog.info(
                                "M3uRepository",
                                "M3U index progress: ${result.liveCount} live, " +
                                    "${result.vodCount} vod, ${result.seriesCount} series, " +
                                    "${result.duplicateSkipped} duplicates skipped"
                            )
                        }
                    }.also { playlistMemoryCache[key] = it }
                }
            playlistIndex = index
            // A non-blank user URL wins over the playlist header. For example, if userEpgUrl is
            // blank and the header gives a URL, the header URL is used.
            epgUrlResolved = userEpgUrl.ifBlank { index.epgUrl }
            liveCategoryCache = M3uParser.categoriesFromEntries(index.liveEntries)
            vodCategoryCache = M3uParser.categoriesFromEntries(index.vodEntries)
            // Series caches are set to empty lists whatever index.seriesEntries holds, so every
            // series method returns an empty list even when the log below counts series.
            seriesCategoryCache = emptyList()
            seriesStreamCache = emptyList()
            StreamLog.info(
                "M3uRepository",
                "loaded static M3U index: ${index.liveEntries.size} live, " +
                    "${index.vodEntries.size} vod, ${index.seriesEntries.size} series, " +
                    "${index.duplicateSkipped} duplicates skipped"
            )
            index
        }

    /**
     * Built once from the index and reused until invalidate sets the cache back to null.
     */
    private fun ensureLiveStreamsBuilt(index: M3uParser.M3uIndex) {
        if (liveStreamCache == null) {
            liveStreamCache = M3uParser.liveStreamsFromLiveEntries(index.liveEntries)
        }
    }

    private fun ensureVodStreamsBuilt(index: M3uParser.M3uIndex) {
        if (vodStreamCache == null) {
            vodStreamCache = M3uParser.vodStreamsFromVodEntries(index.vodEntries)
        }
    }

    /**
     * Returns at once when a guide is already loaded. A failed download is logged and swallowed,
     * so xmltvGuide stays null and the next call tries again.
     */
    suspend fun ensureEpg() = withContext(Dispatchers.IO) {
        if (xmltvGuide != null) return@withContext
        // Falls back to userEpgUrl when this is called before ensurePlaylist has set
        // epgUrlResolved.
        val effectiveEpgUrl = epgUrlResolved.ifBlank { userEpgUrl }
        if (effectiveEpgUrl.isBlank()) {
            StreamLog.info("M3uRepository", "no EPG URL available, skipping XMLTV download")
            return@withContext
        }
        try {
            StreamLog.info("M3uRepository", "downloading XMLTV from ${StreamLog.maskUrl(effectiveEpgUrl)}...")
            xmltvGuide = XmltvParser.parseFromUrl(effectiveEpgUrl)
            StreamLog.info(
                "M3uRepository",
                "XMLTV loaded: ${xmltvGuide?.channels?.size} channels, " +
                    "${xmltvGuide?.programmes?.values?.sumOf { it.size }} programmes"
            )
        } catch (e: Exception) {
            StreamLog.error("M3uRepository", "XMLTV download failed: ${e.message}", e)
        }
    }

    /**
     * Builds fixed account and server details. The playlist load is only there so that a bad URL
     * turns into Result.Error here.
     */
    suspend fun getAccountInfo(): Result<AccountInfoResponse> = withContext(Dispatchers.IO) {
        try {
            ensurePlaylist()
            val userInfo = UserInfo(
                username = "m3u",
                status = "Active",
                maxConnections = "1"
            )
            val serverInfo = ServerInfo(
                url = m3uUrl,
                timezone = "UTC"
            )
            Result.Success(AccountInfoResponse(userInfo, serverInfo))
        } catch (e: Exception) {
            Result.Error("Failed to load M3U playlist: ${e.message ?: "unknown error"}")
        }
    }

    suspend fun getLiveCategories(): Result<List<Category>> = withContext(Dispatchers.IO) {
        try {
            ensurePlaylist()
            Result.Success(liveCategoryCache ?: emptyList())
        } catch (e: Exception) {
            Result.Error("Failed to load categories: ${e.message}")
        }
    }

    /**
     * With a null categoryId every live stream is returned; otherwise only streams whose
     * categoryId matches exactly.
     */
    suspend fun getLiveStreams(categoryId: String? = null): Result<List<LiveStream>> = withContext(Dispatchers.IO) {
        try {
            val index = ensurePlaylist()
            ensureLiveStreamsBuilt(index)
            var streams = liveStreamCache ?: emptyList()
            if (categoryId != null) {
                streams = streams.filter { it.categoryId == categoryId }
            }
            Result.Success(streams)
        } catch (e: Exception) {
            Result.Error("Failed to load channels: ${e.message}")
        }
    }

    /**
     * Reports unique-entry counts while downloading, then the final stream count. On failure it
     * returns null instead of a Result.
     */
    suspend fun streamLiveStreamsList(
        onProgress: (Int) -> Unit
    ): List<LiveStream>? = withContext(Dispatchers.IO) {
        try {
            val index = ensurePlaylist(onProgress = onProgress)
            ensureLiveStreamsBuilt(index)
            val streams = liveStreamCache ?: emptyList()
            onProgress(streams.size)
            streams
        } catch (e: Exception) {
            StreamLog.error("M3uRepository", "streamLiveStreamsList failed", e)
            null
        }
    }

    /**
     * format is not used. The result is an empty string unless the live list has already been
     * built and contains the id.
     */
    fun getLiveStreamUrl(streamId: Int, format: String = "ts"): String {
        val stream = liveStreamCache?.firstOrNull { it.streamId == streamId }
        return stream?.directSource ?: ""
    }

    /**
     * There is no try/catch here, so a playlist download failure escapes as an exception. A
     * missing guide is reported as a Result.Error instead.
     */
    suspend fun getEpgForChannel(streamId: Int, channelName: String? = null): Result<EpgResponse> = withContext(Dispatchers.IO) {
        ensurePlaylist()
        ensureEpg()
        // Picks the message by whether any EPG URL exists at all, not by why the load failed.
        val guide = xmltvGuide ?: return@withContext Result.Error(
            if (epgUrlResolved.ifBlank { userEpgUrl }.isBlank()) {
                "No XMLTV EPG URL configured for this M3U playlist"
            } else {
                "XMLTV EPG could not be loaded. Check the EPG URL or refresh EPG in Playlists."
            }
        )

        // Calling ensurePlaylist again returns the cached index; the stream list is needed to map
        // streamId to its EPG channel id.
        val index = ensurePlaylist()
        ensureLiveStreamsBuilt(index)
        val stream = liveStreamCache?.firstOrNull { it.streamId == streamId }
        val epgId = stream?.epgChannelId
        // A channelName given by the caller takes precedence over the playlist's channel name when
        // matching XMLTV.
        val name = channelName ?: stream?.name

        val epg = XmltvParser.getEpgForChannel(guide, epgId, name)
        // An empty listing is treated as a failed match, not as an empty schedule.
        if (epg.epgListings.isEmpty()) {
            Result.Error("No XMLTV match for this channel. Try Refresh EPG or check that the M3U tvg-id/name matches the XMLTV channel.")
        } else {
            Result.Success(epg)
        }
    }

    /**
     * Returns null when no guide could be loaded. Otherwise the pair comes straight from
     * XmltvParser.calculateMatchStats over every live stream.
     */
    suspend fun getEpgMatchStats(): Pair<Int, Int>? = withContext(Dispatchers.IO) {
        ensurePlaylist()
        ensureEpg()
        val guide = xmltvGuide ?: return@withContext null
        val index = ensurePlaylist()
        ensureLiveStreamsBuilt(index)
        XmltvParser.calculateMatchStats(guide, liveStreamCache ?: emptyList())
    }

    /**
     * The pair is the channel count and the total programme count, summed over every list in the
     * programmes map.
     */
    suspend fun getEpgStats(): Pair<Int, Int>? = withContext(Dispatchers.IO) {
        ensurePlaylist()
        ensureEpg()
        val guide = xmltvGuide ?: return@withContext null
        val totalChannels = guide.channels.size
        val totalProgrammes = guide.programmes.values.sumOf { it.size }
        Pair(totalChannels, totalProgrammes)
    }

    suspend fun getVodCategories(): Result<List<Category>> = withContext(Dispatchers.IO) {
        try {
            ensurePlaylist()
            Result.Success(vodCategoryCache ?: emptyList())
        } catch (e: Exception) {
            Result.Error("Failed to load categories: ${e.message}")
        }
    }

    /**
     * Filters by categoryId the same way as the live streams method, but over the lazily built VOD
     * list.
     */
    suspend fun getVodStreams(categoryId: String? = null): Result<List<VodStream>> = withContext(Dispatchers.IO) {
        try {
            val index = ensurePlaylist()
            ensureVodStreamsBuilt(index)
            var streams = vodStreamCache ?: emptyList()
            if (categoryId != null) {
                streams = streams.filter { it.categoryId == categoryId }
            }
            Result.Success(streams)
        } catch (e: Exception) {
            Result.Error("Failed to load movies: ${e.message}")
        }
    }

    /**
     * VOD details are not offered for M3U playlists, so the result is always an error.
     */
    suspend fun getVodInfo(vodId: Int): Result<VodInfo> = Result.Error("VOD info not available for M3U playlists")

    /**
     * extension is not used; the lookup only searches the VOD list already built.
     */
    fun getVodStreamUrl(streamId: Int, extension: String): String {
        val stream = vodStreamCache?.firstOrNull { it.streamId == streamId }
        return stream?.directSource ?: ""
    }

    suspend fun getSeriesCategories(): Result<List<Category>> = withContext(Dispatchers.IO) {
        try {
            ensurePlaylist()
            Result.Success(seriesCategoryCache ?: emptyList())
        } catch (e: Exception) {
            Result.Error("Failed to load categories: ${e.message}")
        }
    }

    /**
     * categoryId is not used, and the list is always empty because ensurePlaylist resets it.
     */
    suspend fun getSeries(categoryId: String? = null): Result<List<SeriesStream>> = withContext(Dispatchers.IO) {
        try {
            ensurePlaylist()
            Result.Success(seriesStreamCache ?: emptyList())
        } catch (e: Exception) {
            Result.Error("Failed to load series: ${e.message}")
        }
    }

    suspend fun streamVodStreamsList(
        onProgress: (Int) -> Unit
    ): List<VodStream>? = withContext(Dispatchers.IO) {
        try {
            // onProgress is passed by position here, the same callback ensurePlaylist uses during
            // a download.
            val index = ensurePlaylist(onProgress)
            ensureVodStreamsBuilt(index)
            val streams = vodStreamCache ?: emptyList()
            onProgress(streams.size)
            streams
        } catch (e: Exception) {
            StreamLog.error("M3uRepository", "streamVodStreamsList failed", e)
            null
        }
    }

    suspend fun streamSeriesList(
        onProgress: (Int) -> Unit
    ): List<SeriesStream>? = withContext(Dispatchers.IO) {
        try {
            // No series list is built. The count reported and returned is always that of the empty
            // series cache.
            ensurePlaylist(onProgress)
            val series = seriesStreamCache ?: emptyList()
            onProgress(series.size)
            series
        } catch (e: Exception) {
            StreamLog.error("M3uRepository", "streamSeriesList failed", e)
            null
        }
    }

    suspend fun getSeriesInfo(seriesId: Int): Result<SeriesInfo> = Result.Error("Series info not available for M3U playlists")

    /**
     * Episode ids are looked up as numeric stream ids in the VOD list. A non-numeric id, or a VOD
     * list not yet built, gives an empty string.
     */
    fun getSeriesStreamUrl(episodeId: String, extension: String): String {
        val id = episodeId.toIntOrNull() ?: return ""
        val stream = vodStreamCache?.firstOrNull { it.streamId == id } ?: return ""
        return stream.directSource ?: ""
    }

    /**
     * limit is not used; the full channel EPG is returned.
     */
    suspend fun getShortEpg(streamId: Int, limit: Int = 10): Result<EpgResponse> =
        getEpgForChannel(streamId)

    suspend fun getSimpleEpg(streamId: Int): Result<EpgResponse> =
        getEpgForChannel(streamId)

    /**
     * Catch-up is not offered for M3U playlists, so both overloads return an empty string.
     */
    fun getCatchupUrl(streamId: Int, startTimestamp: Long, endTimestamp: Long): String = ""

    fun getCatchupUrl(streamId: Int, start: String, duration: Int): String = ""

    /**
     * Removes the shared map entry as well, so other instances with the same URLs also download
     * again once their own index is cleared. epgUrlResolved is kept until the next ensurePlaylist
     * overwrites it.
     */
    fun invalidate() {
        playlistMemoryCache.remove(cacheKey(m3uUrl, userEpgUrl))
        playlistIndex = null
        xmltvGuide = null
        liveStreamCache = null
        vodStreamCache = null
        seriesStreamCache = null
        liveCategoryCache = null
        vodCategoryCache = null
        seriesCategoryCache = null
    }

    companion object {
        /**
         * Shared by every instance in the process; ConcurrentHashMap allows reads and writes from
         * different IO threads.
         */
        private val playlistMemoryCache = ConcurrentHashMap<String, M3uParser.M3uIndex>()

        /**
         * URLs are trimmed so that stray spaces still hit the same entry. For example, " a.m3u "
         * with a blank EPG URL gives the key "a.m3u|".
         */
        private fun cacheKey(m3uUrl: String, userEpgUrl: String): String =
            "${m3uUrl.trim()}|${userEpgUrl.trim()}"
    }
}
