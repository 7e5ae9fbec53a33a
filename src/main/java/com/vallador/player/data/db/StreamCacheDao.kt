/*
 * Key-value access to cached streams and posters: get and getPoster give null for an absent key,
 * put and putPoster replace a clashing row, and allKeys with delete lets callers prune single
 * entries.
 */
package com.vallador.player.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Serves both tables of CacheDatabase: stream_cache and poster_cache.
 */
@Dao
interface StreamCacheDao {
    /**
     * key sits in backticks because KEY is an SQL keyword.
     */
    @Query("SELECT * FROM stream_cache WHERE `key` = :key")
    suspend fun get(key: String): StreamCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(entity: StreamCacheEntity)

    @Query("DELETE FROM stream_cache")
    suspend fun clear()

    @Query("DELETE FROM stream_cache WHERE `key` = :key")
    suspend fun delete(key: String)

    @Query("SELECT `key` FROM stream_cache")
    suspend fun allKeys(): List<String>

    @Query("DELETE FROM poster_cache")
    suspend fun clearPosters()

    @Query("SELECT * FROM poster_cache WHERE `key` = :key")
    suspend fun getPoster(key: String): PosterCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putPoster(entity: PosterCacheEntity)
}
