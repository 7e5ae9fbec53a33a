/*
 * Keeps lock keys in parental_locks, optionally grouped by section; the Flow queries re-emit on
 * each change, while isLocked answers for one key once.
 */
package com.vallador.player.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ParentalLockDao {
    @Query("SELECT lockKey FROM parental_locks")
    fun getAllLockKeys(): Flow<List<String>>

    @Query("SELECT lockKey FROM parental_locks WHERE section = :section")
    fun getLockKeysBySection(section: String): Flow<List<String>>

    @Query("SELECT EXISTS(SELECT 1 FROM parental_locks WHERE lockKey = :key)")
    suspend fun isLocked(key: String): Boolean

    /**
     * Matches on key alone, so rows with this key are removed in every section.
     */
    @Query("DELETE FROM parental_locks WHERE lockKey = :key")
    suspend fun unlock(key: String)

    /**
     * A clashing row is replaced, so locking an already locked key does not fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun lock(entity: ParentalLockEntity)
}
