package com.vallador.player.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room entity for the persistent stream data cache.
 */
@Entity(tableName = "stream_cache")
data class StreamCacheEntity(
    @PrimaryKey val key:      String,
    val json:     String,
    val cachedAt: Long
)
