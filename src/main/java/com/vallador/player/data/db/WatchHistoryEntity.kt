/*
 * Room table row for one watched stream, with its playback position in milliseconds.
 */
package com.vallador.player.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room generate the key on insert, and watchedAt defaults to the object's
 * construction time in epoch milliseconds.
 */
@Entity(tableName = "watch_history")
data class WatchHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val streamId: Int,
    val name: String,
    val streamIcon: String = "",
    val type: String,
    val containerExtension: String = "",
    val categoryId: String = "",
    val watchedAt: Long = System.currentTimeMillis(),
    val positionMs: Long = 0
)
