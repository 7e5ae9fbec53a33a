/*
 * Keeps hidden category ids per section; getHiddenIds re-emits whenever the table changes.
 */
package com.vallador.player.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HiddenCategoryDao {
    @Query("SELECT categoryId FROM hidden_categories WHERE section = :section")
    fun getHiddenIds(section: String): Flow<List<String>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun hide(category: HiddenCategoryEntity)

    /**
     * Both section and id must match, so the same id hidden in another section stays hidden.
     */
    @Query("DELETE FROM hidden_categories WHERE section = :section AND categoryId = :categoryId")
    suspend fun unhide(section: String, categoryId: String)
}
