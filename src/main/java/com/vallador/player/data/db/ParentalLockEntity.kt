package com.vallador.player.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Tracks individual items that the user has marked as parental-locked.
 *
 * @param lockKey   Primary key of the lock.
 * @param section   Section the locked item belongs to.
 * @param itemType  Kind of the locked item.
 * @param itemId    Id of the locked item.
 * @param itemName  Display name of the locked item.
 */
@Entity(tableName = "parental_locks")
data class ParentalLockEntity(
    @PrimaryKey val lockKey: String,
    val section: String,
    val itemType: String,
    val itemId: String,
    val itemName: String,
    val createdAt: Long = System.currentTimeMillis()
)
