/*
 * Stores a favourited stream keyed by streamId.
 */
package com.vallador.player.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Saving the same streamId again targets this row.
 */
@Entity(tableName = "favourites")
data class FavouriteEntity(
    @PrimaryKey val streamId: Int,
    val name: String, val streamIcon: String = "",
    val type: String, val categoryId: String = "",
    val containerExtension: String = "",
    val rating: String = "",
    val addedAt: Long = System.currentTimeMillis()
)
