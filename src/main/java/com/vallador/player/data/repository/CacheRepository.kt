/*
 * Stores playlist categories, live, VOD and series stream lists and EPG responses as JSON strings
 * in rows keyed by text, each stamped with its write time through StreamCacheDao. Readers
 * deserialize with the shared Gson and return null for a missing row, a DB error or bad JSON, so
 * callers can treat null as "fetch fresh". Writers serialize the data and log failures instead of
 * throwing. Stream and category freshness is checked separately through isStale, while getEpg
 * applies its TTL itself and pruneOldEpgCache removes long-expired EPG rows.
 */
package com.vallador.player.data.repository

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.vallador.player.data.api.XtreamApi
import com.vallador.player.data.db.StreamCacheDao
import com.vallador.player.data.db.StreamCacheEntity
import com.vallador.player.data.models.Category
import com.vallador.player.data.models.EpgResponse
import com.vallador.player.data.models.LiveStream
import com.vallador.player.data.models.SeriesStream
import com.vallador.player.data.models.VodStream

/**
 * Room-backed cache for playlist data (categories + streams).
 *
 * Uses StreamCacheDao for all CRUD.
 *
 *   - Background refresh TTL: 12 hours.
 *   - EPG cached separately with its own TTL.
 */
class CacheRepository(private val dao: StreamCacheDao) {

    companion object {
        private const val TAG = "CacheRepository"
        /**
         * 12 * 60 * 60 * 1000 = 43,200,000 ms.
         */
        const val BACKGROUND_TTL_MS = 12L * 60 * 60 * 1000  // 12 hours
        const val EPG_TTL_MS        = 12L * 60 * 60 * 1000  // 12 hours
        /**
         * 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, well beyond EPG_TTL_MS, so expired EPG rows
         * linger until pruned.
         */
        const val EPG_KEEP_MS       = 3L * 24 * 60 * 60 * 1000  // keep EPG for 3 days

        // Stream keys include the playlist id
        fun liveStreamsKey(id: String)   = "live_streams_$id"
        /**
         * Stream keys embed the playlist id, e.g. playlist "7" gives "vod_streams_7".
         */
        fun vodStreamsKey(id: String)    = "vod_streams_$id"
        fun seriesStreamsKey(id: String) = "series_streams_$id"
        /**
         * The category keys carry no playlist id.
         */
        const val KEY_LIVE_CATS   = "live_cats"
        const val KEY_VOD_CATS    = "vod_cats"
        const val KEY_SERIES_CATS = "series_cats"
        // EPG key, one per playlist
        fun epgKey(playlistId: Int) = "epg_v28_$playlistId"
    }

    /**
     * Uses the same Gson instance as XtreamApi, so cached JSON is written and read with that one
     * configuration.
     */
    private val gson = XtreamApi.gson

    // ── Internal DB helpers ───────────────────────────────────────────────────

    /** Returns the cached entity or null on any DB error. */
    private suspend fun safeGet(key: String): StreamCacheEntity? = try {
        dao.get(key)
    } catch (e: Exception) {
        Log.w(TAG, "Cache read failed for $key", e)
        null
    }

    /** Persists a cache entry; swallows DB errors gracefully. */
    private suspend fun safePut(key: String, json: String) {
        try {
            // The timestamp is wall-clock time, which isStale and getEpg compare against.
            dao.put(StreamCacheEntity(key, json, System.currentTimeMillis()))
        } catch (e: Exception) {
            Log.w(TAG, "Cache write failed for $key", e)
        }
    }

    // ── Staleness checks ─────────────────────────────────────────────────────

    /** Returns true if the given cache key is missing or older than [ttlMs]. */
    suspend fun isStale(key: String, ttlMs: Long = BACKGROUND_TTL_MS): Boolean {
        // A DB error counts as stale, so the caller refetches rather than trusting an unreadable
        // row.
        val entity = try { dao.get(key) } catch (_: Exception) { return true }
        if (entity == null) return true
        // Strictly greater: with the 12-hour default, a row written 13 hours ago gives 46,800,000
        // > 43,200,000 and is stale, while exactly 43,200,000 is still fresh.
        return System.currentTimeMillis() - entity.cachedAt > ttlMs
    }

    // ── Categories ───────────────────────────────────────────────────────────

    suspend fun getCats(key: String): List<Category>? {
        val entity = safeGet(key) ?: return null
        return try {
            // The anonymous TypeToken keeps the List element type that erasure would otherwise
            // lose, so Gson builds Category objects.
            gson.fromJson(entity.json, object : TypeToken<List<Category>>() {}.type)
        } catch (e: Exception) { Log.w(TAG, "Failed to deserialise cats for $key", e); null }
    }

    suspend fun putCats(key: String, cats: List<Category>) {
        safePut(key, gson.toJson(cats))
    }

    // ── Live streams ─────────────────────────────────────────────────────────

    suspend fun getLiveStreams(playlistId: String): List<LiveStream>? {
        val entity = safeGet(liveStreamsKey(playlistId)) ?: return null
        return try {
            gson.fromJson(entity.json, object : TypeToken<List<LiveStream>>() {}.type)
        } catch (e: Exception) { Log.w(TAG, "Failed to deserialise live streams", e); null }
    }

    suspend fun putLiveStreams(playlistId: String, streams: List<LiveStream>) {
        safePut(liveStreamsKey(playlistId), gson.toJson(streams))
    }

    // ── VOD streams ──────────────────────────────────────────────────────────

    suspend fun getVodStreams(playlistId: String): List<VodStream>? {
        val entity = safeGet(vodStreamsKey(playlistId)) ?: return null
        return try {
            gson.fromJson(entity.json, object : TypeToken<List<VodStream>>() {}.type)
        } catch (e: Exception) { Log.w(TAG, "Failed to deserialise VOD streams", e); null }
    }

    suspend fun putVodStreams(playlistId: String, streams: List<VodStream>) {
        safePut(vodStreamsKey(playlistId), gson.toJson(streams))
    }

    // ── Series streams ───────────────────────────────────────────────────────

    suspend fun getSeriesStreams(playlistId: String): List<SeriesStream>? {
        val entity = safeGet(seriesStreamsKey(playlistId)) ?: return null
        return try {
            gson.fromJson(entity.json, object : TypeToken<List<SeriesStream>>() {}.type)
        } catch (e: Exception) { Log.w(TAG, "Failed to deserialise series streams", e); null }
    }

    suspend fun putSeriesStreams(playlistId: String, streams: List<SeriesStream>) {
        safePut(seriesStreamsKey(playlistId), gson.toJson(streams))
    }

    // ── Maintenance ──────────────────────────────────────────────────────────

    suspend fun clear() {
        try {
            // Errors are logged and swallowed like the other writes, so callers cannot tell
            // whether the clear happened.
            dao.clear()
        } catch (e: Exception) {
            Log.w(TAG, "Cache clear failed", e)
        }
    }

    // ── EPG cache ────────────────────────────────────────────────────────────

    suspend fun getEpg(playlistId: Int, ttlMs: Long = EPG_TTL_MS): EpgResponse? {
        val entity = safeGet(epgKey(playlistId)) ?: return null
        // An expired row yields null but is not deleted here; it stays until pruneOldEpgCache or a
        // new putEpg.
        if (System.currentTimeMillis() - entity.cachedAt > ttlMs) return null
        return try { gson.fromJson(entity.json, EpgResponse::class.java) }
            catch (e: Exception) { Log.w(TAG, "Failed to deserialise EPG", e); null }
    }

    /**
     * The stored timestamp is what getEpg later compares against its TTL.
     */
    suspend fun putEpg(playlistId: Int, epg: EpgResponse) {
        safePut(epgKey(playlistId), gson.toJson(epg))
    }

    /**
     * Deletes the cached EPG entry for the given playlist so that the next call
     * to [getEpg] returns null.
     */
    suspend fun deleteEpg(playlistId: Int) {
        try {
            dao.delete(epgKey(playlistId))
        } catch (e: Exception) {
            Log.w(TAG, "EPG cache delete failed", e)
        }
    }

    /** Removes EPG entries cached longer than [keepMs] ago. */
    suspend fun pruneOldEpgCache(keepMs: Long = EPG_KEEP_MS) {
        try {
            val cutoff    = System.currentTimeMillis() - keepMs
            // The "epg_" prefix matches the epgKey row of every playlist, and each row is read
            // separately to get its timestamp.
            dao.allKeys().filter { it.startsWith("epg_") }.forEach { key ->
                val row = dao.get(key)
                // The null check covers a row removed between listing the keys and reading it; a
                // row exactly at the cutoff is kept.
                if (row != null && row.cachedAt < cutoff) dao.delete(key)
            }
        } catch (e: Exception) {
            // One try wraps the whole loop, so a failure stops pruning but keeps deletions already
            // made.
            Log.w(TAG, "EPG cache prune failed", e)
        }
    }
}
