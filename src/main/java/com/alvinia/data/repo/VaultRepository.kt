/*
 * Stores protected images as a PNG plus a .shp backup in private files, with a matching database
 * record, and hands out reads, unlocks, exports and deletes. Both entry points, protecting raw
 * bytes and importing a container, share one sequence: name the pair of files with a random UUID,
 * write the PNG, write the backup, then insert the record. A failure at any step removes the files
 * already written, so disk and database stay in step. Deletion removes the record before the
 * files.
 */
package com.alvinia.data.repo

import android.content.Context
import android.net.Uri
import com.alvinia.container.ShpDecoder
import com.alvinia.container.ShpEncoder
import com.alvinia.data.db.ProtectedImageDao
import com.alvinia.data.db.ProtectedImageEntity
import com.alvinia.data.db.VaultFlags
import com.alvinia.data.files.PrivateFileStore
import com.alvinia.domain.ProtectionService
import com.alvinia.domain.UnlockOutcome
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/** Capa de datos de la bóveda: archivos privados + registros en la base de datos. */
class VaultRepository(
    private val context: Context,
    private val dao: ProtectedImageDao,
    private val files: PrivateFileStore,
    private val protection: ProtectionService,
) {
    fun observeAll(): Flow<List<ProtectedImageEntity>> = dao.observeAll()

    fun observeCount(): Flow<Int> = dao.observeCount()

    suspend fun get(id: String): ProtectedImageEntity? = dao.get(id)

    /** Protege [original], escribe PNG + backup .shp y registra la imagen. */
    suspend fun protectAndStore(
        original: ByteArray,
        coverPng: ByteArray,
        password: CharArray,
    ): ProtectedImageEntity = withContext(Dispatchers.Default) {
        // The protection result carries everything the record needs: protected PNG, .shp backup,
        // content hash and original size.
        val result = protection.protect(original, coverPng, password)
        val id = UUID.randomUUID().toString()
        val png = files.writeAtomic("$id.png", result.protectedPng)
        // If the backup write throws, the PNG already written is removed so no orphan file is left
        // without a record.
        val shp = try {
            files.writeAtomic("$id.shp", result.shpBackup)
        } catch (e: Exception) {
            files.secureDelete(png)
            throw e
        }
        val entity = ProtectedImageEntity(
            id = id,
            path = png.absolutePath,
            backupPath = shp.absolutePath,
            contentHash = result.contentHash,
            createdAt = System.currentTimeMillis(),
            flags = VaultFlags.HAS_BACKUP,
            originalSize = result.originalSize,
        )
        // An insert failure removes both written files before rethrowing, so no file exists
        // without a database row.
        try {
            dao.insert(entity)
        } catch (e: Exception) {
            files.secureDelete(png)
            files.secureDelete(shp)
            throw e
        }
        entity
    }

    /** Importa un contenedor, guarda PNG + backup .shp y registra la imagen. */
    suspend fun importContainer(bytes: ByteArray): ProtectedImageEntity = withContext(Dispatchers.IO) {
        // The backup written below is re-encoded from the decoded PNG with ShpEncoder, not copied
        // from the imported bytes.
        val png = ShpDecoder().readProtectedPng(bytes)
        val id = UUID.randomUUID().toString()
        val pngFile = files.writeAtomic("$id.png", png)
        val shpFile = try {
            files.writeAtomic("$id.shp", ShpEncoder().writeBackup(png))
        } catch (e: Exception) {
            // As in protectAndStore, a failed backup write removes the PNG already on disk.
            files.secureDelete(pngFile)
            throw e
        }
        // Imported entries hash the PNG itself, carry both HAS_BACKUP and IMPORTED, and record 0
        // as originalSize.
        val entity = ProtectedImageEntity(
            id = id,
            path = pngFile.absolutePath,
            backupPath = shpFile.absolutePath,
            contentHash = ProtectionService.sha256Hex(png),
            createdAt = System.currentTimeMillis(),
            flags = VaultFlags.HAS_BACKUP or VaultFlags.IMPORTED,
            originalSize = 0L,
        )
        try {
            dao.insert(entity)
        } catch (e: Exception) {
            files.secureDelete(pngFile)
            files.secureDelete(shpFile)
            throw e
        }
        entity
    }

    suspend fun readContainer(entity: ProtectedImageEntity): ByteArray =
        withContext(Dispatchers.IO) { files.read(File(entity.path)) }

    suspend fun unlock(bytes: ByteArray, password: CharArray): UnlockOutcome =
        withContext(Dispatchers.Default) { protection.unlock(bytes, password) }

    suspend fun delete(id: String) = withContext(Dispatchers.IO) {
        // An unknown id returns without touching any file. Removing the row first means a throwing
        // file deletion leaves no row that points at a half-deleted entry.
        val entity = dao.get(id) ?: return@withContext
        dao.delete(id)
        files.secureDelete(File(entity.path))
        // An empty backupPath marks a record with no backup file to erase.
        if (entity.backupPath.isNotEmpty()) {
            files.secureDelete(File(entity.backupPath))
        }
    }

    /** Copia el PNG protegido o el backup .shp al [uri] elegido por el usuario. */
    suspend fun exportTo(entity: ProtectedImageEntity, uri: Uri, backup: Boolean) =
        withContext(Dispatchers.IO) {
            // With backup true the .shp path is copied; otherwise the PNG path is.
            val source = File(if (backup) entity.backupPath else entity.path)
            // A null stream from the content resolver falls through to error, which throws
            // IllegalStateException.
            context.contentResolver.openOutputStream(uri)?.use { out ->
                source.inputStream().use { input -> input.copyTo(out) }
                out.flush()
            } ?: error("No se pudo escribir el destino")
        }
}
