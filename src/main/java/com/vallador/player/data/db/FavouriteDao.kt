/*
 * Room access to the favourites table: getAll gives a list that re-emits on every change, while
 * the suspend calls check, add, remove or clear entries by streamId.
 */
package com.vallador.player.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavouriteDao {
    /** Newest first. */
    @Query("SELECT * FROM favourites ORDER BY addedAt DESC")
    fun getAll(): Flow<List<FavouriteEntity>>

    @Query("SELECT EXISTS(SELECT 1 FROM favourites WHERE streamId = :streamId)")
    suspend fun isFavourite(streamId: Int): Boolean

    /**
     * A row that clashes with a stored key is replaced instead of failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun add(favourite: FavouriteEntity)

    @Query("DELETE FROM favourites WHERE streamId = :streamId")
    suspend fun remove(streamId: Int)

    @Query("DELETE FROM favourites")
    suspend fun clearAll()
}
