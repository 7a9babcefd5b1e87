/*
 * Recovers the PNG from either a bare protected PNG or a backup wrapper around one, then extracts
 * and decodes the payload chunk. readProtectedPng chooses between the two forms by the leading
 * backup magic. readBlob then parses the PNG chunks and hands the shPd data to ShpPayload.decode.
 */
package com.alvinia.container

import com.alvinia.crypto.SealedBlob
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.EOFException

class ShpDecoder {
    fun readProtectedPng(container: ByteArray): ByteArray {
        // 12 bytes is the backup header size (magic, version, reserved bytes, length). Shorter
        // input that starts with the magic is instead checked as a plain PNG.
        if (
            container.size >= 12 &&
            container.copyOfRange(0, 4).contentEquals(ShpEncoder.BACKUP_MAGIC)
        ) {
            return unwrapBackup(container)
        }
        if (!PngChunkParser.isPng(container)) {
            throw ContainerFormatException("este archivo no es un contenedor AlviNia")
        }
        // Only the signature is checked here. Chunk structure and CRCs are checked later, in
        // readBlob.
        return container
    }

    fun readBlob(container: ByteArray): SealedBlob {
        val png = readProtectedPng(container)
        // chunkData parses the whole PNG, so a bad CRC in any chunk fails here. If several shPd
        // chunks exist, the last one is used.
        val payload =
            PngChunkParser.chunkData(png, PngChunkParser.SHP_CHUNK)
                ?: throw ContainerFormatException("el PNG no contiene el bloque privado shPd")
        return ShpPayload.decode(payload)
    }

    // Backup layout: magic, version byte, 3 reserved bytes, PNG length, PNG bytes
    private fun unwrapBackup(container: ByteArray): ByteArray {
        return try {
            val input = DataInputStream(ByteArrayInputStream(container))
            val magic = ByteArray(4)
            input.readFully(magic)
            if (!magic.contentEquals(ShpEncoder.BACKUP_MAGIC)) {
                throw ContainerFormatException("respaldo .shp inválido")
            }
            val version = input.readUnsignedByte()
            if (version != ShpEncoder.BACKUP_VERSION) {
                throw ContainerFormatException("versión de respaldo no soportada")
            }
            input.readFully(ByteArray(3))
            val length = input.readInt()
            // The length is bounded by the container size before the array is allocated, so a
            // corrupt header cannot request a huge array. Bytes after the PNG are ignored.
            if (length <= 0 || length > container.size) {
                throw ContainerFormatException("respaldo .shp truncado")
            }
            val png = ByteArray(length).also(input::readFully)
            if (!PngChunkParser.isPng(png)) {
                throw ContainerFormatException("el respaldo no contiene un PNG")
            }
            png
        } catch (error: ContainerFormatException) {
            throw error
        } catch (error: EOFException) {
            throw ContainerFormatException("respaldo .shp truncado")
        }
    }
}
