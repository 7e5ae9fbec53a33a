/*
 * Keeps cached stream JSON and poster entries in a separate Room database file, built lazily once
 * per process with double-checked locking.
 */
package com.vallador.player.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Separate database for the stream data cache.
 */
@Database(
    entities     = [StreamCacheEntity::class, PosterCacheEntity::class],
    version      = 2,
    exportSchema = false
)
abstract class CacheDatabase : RoomDatabase() {
    abstract fun streamCacheDao(): StreamCacheDao

    companion object {
        @Volatile private var INSTANCE: CacheDatabase? = null

        fun getInstance(context: Context): CacheDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    CacheDatabase::class.java,
                    "xstream_stream_cache.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
