/*
 * The app's Room database of offline sales, one instance per process.
 */
package com.quadevex.nuhapos.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.quadevex.nuhapos.data.local.dao.SaleDao
import com.quadevex.nuhapos.data.local.entity.SaleEntity
import com.quadevex.nuhapos.data.local.entity.SaleItemEntity

/**
 * Version 1 and no exported schema, so any change to the two entities needs a version bump and a
 * migration that this builder does not add.
 */
@Database(entities = [SaleEntity::class, SaleItemEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun saleDao(): SaleDao

    companion object {
        /**
         * Volatile, so the instance one thread stores is seen by other threads' unlocked read.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * The unlocked read serves every call after the first; the second read inside the lock
         * stops two racing first calls from each building a database.
         */
        fun getDatabase(context: Context): AppDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "nuhapos.db")
                .build()
                .also { INSTANCE = it }
        }
    }
}
