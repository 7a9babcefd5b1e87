/*
 * Room access to the protected_images table: insert, lookup and delete by id, plus Flows that
 * re-emit the whole list, newest first, and the row count whenever the table changes.
 */
package com.alvinia.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProtectedImageDao {
    /**
     * Room's default conflict strategy is ABORT, so inserting an existing id throws instead of
     * replacing the row.
     */
    @Insert
    suspend fun insert(entity: ProtectedImageEntity)

    @Query("SELECT * FROM protected_images WHERE id = :id")
    suspend fun get(id: String): ProtectedImageEntity?

    @Query("SELECT * FROM protected_images ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<ProtectedImageEntity>>

    @Query("SELECT COUNT(*) FROM protected_images")
    fun observeCount(): Flow<Int>

    @Query("DELETE FROM protected_images WHERE id = :id")
    suspend fun delete(id: String)
}
