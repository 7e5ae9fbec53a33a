/*
 * Defines the Room database for favourites, watch history, hidden categories and parental locks,
 * opened once per process through getInstance. Upgrades from schema 1 or 2 run the two migrations
 * in sequence, each adding one table. A downgrade drops and recreates all tables.
 */
package com.vallador.player.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version beyond 3 needs a matching Migration added in getInstance, since only downgrades
 * fall back to a destructive rebuild.
 */
@Database(
    entities     = [FavouriteEntity::class, WatchHistoryEntity::class,
                    HiddenCategoryEntity::class, ParentalLockEntity::class],
    version      = 3,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun favouriteDao():       FavouriteDao
    abstract fun watchHistoryDao():    WatchHistoryDao
    abstract fun hiddenCategoryDao():  HiddenCategoryDao
    abstract fun parentalLockDao():    ParentalLockDao

    companion object {
        /**
         * Volatile makes the write inside the lock visible to threads that read INSTANCE without
         * locking.
         */
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * Columns and NOT NULL constraints must match HiddenCategoryEntity, or Room's schema check
         * fails after the upgrade.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `hidden_categories` (
                        `categoryKey` TEXT NOT NULL PRIMARY KEY,
                        `categoryId`   TEXT NOT NULL,
                        `categoryName` TEXT NOT NULL,
                        `section`      TEXT NOT NULL
                    )
                """.trimIndent())
            }
        }

        /**
         * A version 1 database runs MIGRATION_1_2 first and then this one.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `parental_locks` (
                        `lockKey`   TEXT NOT NULL PRIMARY KEY,
                        `section`   TEXT NOT NULL,
                        `itemType`  TEXT NOT NULL,
                        `itemId`    TEXT NOT NULL,
                        `itemName`  TEXT NOT NULL,
                        `createdAt` INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())
            }
        }

        /**
         * The unlocked check skips synchronization once built, and the second check stops two
         * racing threads from building two instances. Using applicationContext keeps no Activity
         * alive.
         */
        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "xstream_player.db")
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                    .fallbackToDestructiveMigrationOnDowngrade()
                    .build().also { INSTANCE = it }
            }
    }
}
