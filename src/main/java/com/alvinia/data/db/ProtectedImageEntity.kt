/*
 * Room row for one protected image: its file path, backup path, content hash, creation time, flag
 * bits and original size.
 */
package com.alvinia.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "protected_images")
data class ProtectedImageEntity(
    @PrimaryKey val id: String,
    val path: String,
    val backupPath: String,
    val contentHash: String,
    val createdAt: Long,
    val flags: Int,
    val originalSize: Long,
)
