/*
 * Room database with only the protected_images table, at schema version 1 and with no exported
 * schema.
 */
package com.alvinia.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ProtectedImageEntity::class], version = 1, exportSchema = false)
abstract class ShadowDatabase : RoomDatabase() {
    abstract fun protectedImages(): ProtectedImageDao

    companion object {
        /**
         * Each call builds a separate database instance on the same alvinia.db file.
         */
        fun create(context: Context): ShadowDatabase =
            Room.databaseBuilder(context, ShadowDatabase::class.java, "alvinia.db").build()
    }
}
