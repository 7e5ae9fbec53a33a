package com.vallador.player.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Tracks categories that the user has hidden.
 *
 * @param categoryKey  Primary key of the hidden category.
 * @param categoryId   The provider category id.
 * @param categoryName Display name of the category.
 * @param section      Section the category belongs to.
 */
@Entity(tableName = "hidden_categories")
data class HiddenCategoryEntity(
    @PrimaryKey val categoryKey: String,
    val categoryId: String,
    val categoryName: String,
    val section: String
)
