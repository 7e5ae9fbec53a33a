package com.vallador.player.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
abstract class WatchHistoryDao {
    /** Newest first. */
    @Query("SELECT * FROM watch_history ORDER BY watchedAt DESC")
    abstract fun getRecentHistory(): Flow<List<WatchHistoryEntity>>

    /** Position in ms of the newest entry for this id and type, or null when there is none. */
    @Query("SELECT positionMs FROM watch_history WHERE streamId = :streamId AND type = :type ORDER BY watchedAt DESC LIMIT 1")
    abstract suspend fun getSavedPosition(streamId: Int, type: String): Long?

    /** Category (for an episode, its series id) of the newest entry for this id and type. */
    @Query("SELECT categoryId FROM watch_history WHERE streamId = :streamId AND type = :type ORDER BY watchedAt DESC LIMIT 1")
    abstract suspend fun getSavedCategoryId(streamId: Int, type: String): String?

    @Query("DELETE FROM watch_history WHERE streamId = :streamId AND type = :type")
    abstract suspend fun removeFromHistory(streamId: Int, type: String)

    @Insert
    abstract suspend fun addToHistory(entry: WatchHistoryEntity)

    @Transaction
    open suspend fun savePosition(id: Int, type: String, title: String, poster: String?, extension: String, positionMs: Long) {
        try {
            // Removing before inserting keeps one entry per id and type, holding the newest
            // position. The replaced entry's category is kept.
            val categoryId = getSavedCategoryId(id, type).orEmpty()
            removeFromHistory(id, type)
            // Errors are swallowed so saving never throws. A failed remove skips the insert.
            try {
                addToHistory(
                    WatchHistoryEntity(
                        streamId = id,
                        name = title,
                        streamIcon = poster.orEmpty(),
                        type = type,
                        containerExtension = extension,
                        positionMs = positionMs,
                        categoryId = categoryId
                    )
                )
            } catch (_: Exception) {}
        } catch (_: Exception) {}
    }
}
