/*
 * Produces the two forms that ShpDecoder reads: a cover PNG carrying the encoded payload in a shPd
 * chunk, and a backup that puts a 12-byte header in front of such a PNG.
 */
package com.alvinia.container

import com.alvinia.crypto.SealedBlob
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

class ShpEncoder {
    fun embed(coverPng: ByteArray, blob: SealedBlob): ByteArray {
        if (!PngChunkParser.isPng(coverPng)) {
            throw ContainerFormatException("la portada tiene que ser un PNG")
        }
        val payload = ShpPayload.encode(blob)
        // insertBeforeIend parses the cover fully, so a cover with a bad CRC or no IEND throws
        // here. Any earlier shPd chunk is replaced.
        return PngChunkParser.insertBeforeIend(coverPng, PngChunkParser.SHP_CHUNK, payload)
    }

    fun writeBackup(protectedPng: ByteArray): ByteArray {
        if (!PngChunkParser.isPng(protectedPng)) {
            throw ContainerFormatException("el respaldo necesita el PNG protegido")
        }
        return ByteArrayOutputStream().use { buffer ->
            DataOutputStream(buffer).use { output ->
                output.write(BACKUP_MAGIC)
                // writeByte stores the low 8 bits, which the decoder compares with BACKUP_VERSION.
                output.writeByte(BACKUP_VERSION)
                output.write(byteArrayOf(0, 0, 0))
                // With this 12-byte header, a 1000-byte PNG yields a 1012-byte backup.
                output.writeInt(protectedPng.size)
                output.write(protectedPng)
            }
            buffer.toByteArray()
        }
    }

    companion object {
        val BACKUP_MAGIC = "SHPB".toByteArray(Charsets.US_ASCII)
        const val BACKUP_VERSION = 1
    }
}
