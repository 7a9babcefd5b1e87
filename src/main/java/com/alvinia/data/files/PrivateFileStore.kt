/*
 * Stores files in a vault directory under filesDir and capture files under cacheDir, creating both
 * at construction. Each write goes to a synced temp file, which then replaces the target. Each
 * delete zeroes the file's bytes before removing it.
 */
package com.alvinia.data.files

import android.content.Context
import java.io.File
import java.io.RandomAccessFile

class PrivateFileStore(context: Context) {
    private val root = File(context.filesDir, "vault").apply { mkdirs() }
    private val captureRoot = File(context.cacheDir, "capture").apply { mkdirs() }

    fun target(name: String): File = File(root, name)

    fun writeAtomic(name: String, bytes: ByteArray): File {
        val target = File(root, name)
        // The nanoTime suffix makes it unlikely that two writes pick the same temp file name.
        val tmp = File(root, "$name.${System.nanoTime()}.tmp")
        tmp.outputStream().use {
            it.write(bytes)
            it.fd.sync()
        }
        if (target.exists()) secureDelete(target)
        // renameTo can fail, for example across filesystems. The copy fallback then overwrites the
        // target and wipes the temp file.
        if (!tmp.renameTo(target)) {
            tmp.copyTo(target, overwrite = true)
            secureDelete(tmp)
        }
        return target
    }

    fun read(file: File): ByteArray = file.readBytes()

    fun newCaptureFile(): File = File(captureRoot, "${System.nanoTime()}.jpg")

    // Overwrites the file's contents with zeros before deleting it; failures still end in a plain delete.
    fun secureDelete(file: File) {
        if (!file.exists() || !file.isFile) return
        try {
            RandomAccessFile(file, "rws").use { raf ->
                val zeros = ByteArray(8192)
                var remaining = raf.length()
                raf.seek(0)
                while (remaining > 0) {
                    // The last chunk is trimmed, so a 10000-byte file is written as 8192 bytes and
                    // then 1808.
                    val chunk = minOf(zeros.size.toLong(), remaining).toInt()
                    raf.write(zeros, 0, chunk)
                    remaining -= chunk
                }
                raf.fd.sync()
            }
        } catch (e: Exception) {
        }
        file.delete()
    }
}
