package com.vallador.player.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room entity for the persistent poster URL cache.
 */
@Entity(tableName = "poster_cache")
data class PosterCacheEntity(
    @PrimaryKey val key: String,
    val url: String,
    val source: String,
    val cachedAt: Long
)
