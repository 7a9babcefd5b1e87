/*
 * Reads, rewrites and builds PNG byte arrays at the chunk level. parse walks the chunks after the
 * signature, checks each length, type and CRC, and stops at IEND. The rewriting helpers start from
 * parse and pass the remaining chunks to assemble, which writes a fresh signature and recomputes
 * every CRC through encodeChunk. encodeRgb builds a minimal truecolour image from a pixel
 * callback. All multi-byte integers are big-endian, read and written by readInt and writeInt.
 */
package com.alvinia.container

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater

object PngChunkParser {
    val SIGNATURE = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10)
    const val SHP_CHUNK = "shPd"

    /**
     * Only the signature is checked. A true result also needs at least 20 bytes: the 8-byte
     * signature plus room for one empty chunk's length, type and CRC.
     */
    fun isPng(bytes: ByteArray): Boolean {
        if (bytes.size < SIGNATURE.size + 12) return false
        return bytes.copyOfRange(0, SIGNATURE.size).contentEquals(SIGNATURE)
    }

    fun parse(png: ByteArray): List<PngChunk> {
        if (!isPng(png)) throw ContainerFormatException("no es un PNG")
        val chunks = mutableListOf<PngChunk>()
        var cursor = SIGNATURE.size
        // Each chunk: 4-byte length, 4-byte type, data, 4-byte CRC over type and data
        while (cursor + 12 <= png.size) {
            val length = readInt(png, cursor)
            // A length with the high bit set reads as negative. The Long sum keeps a huge length
            // from overflowing past the size check.
            if (length < 0 || cursor + 12L + length > png.size) {
                throw ContainerFormatException("chunk PNG truncado")
            }
            val type = decodeAscii(png, cursor + 4, 4)
            // Only ASCII letters are accepted, as PNG chunk types require.
            if (type.length != 4 || !type.all { it in 'A'..'Z' || it in 'a'..'z' }) {
                throw ContainerFormatException("tipo de chunk inválido")
            }
            val dataStart = cursor + 8
            val data = png.copyOfRange(dataStart, dataStart + length)
            val expected = readInt(png, dataStart + length)
            // The CRC covers the 4 type bytes and the data, not the length field.
            val crc = CRC32().apply { update(png, cursor + 4, 4 + length) }.value.toInt()
            if (crc != expected) {
                throw ContainerFormatException("CRC inválido en $type")
            }
            chunks += PngChunk(type, data)
            // For example, a 5-byte chunk at cursor 8 has its data at 16..20 and its CRC at
            // 21..24, so the cursor moves to 25.
            cursor += length + 12
            // Bytes after IEND are never read, so every method that reassembles from this list
            // drops them.
            if (type == "IEND") return chunks
        }
        throw ContainerFormatException("PNG sin IEND")
    }

    fun insertBeforeIend(png: ByteArray, type: String, data: ByteArray): ByteArray {
        // Every existing chunk of the given type is removed first, so repeated calls leave exactly
        // one copy, placed just before IEND.
        val chunks = parse(png).filterNot { it.type == type }
        return assemble(chunks.flatMap { chunk ->
            if (chunk.type == "IEND") listOf(type to data, chunk.type to chunk.data) else listOf(chunk.type to chunk.data)
        })
    }

    fun replaceChunk(png: ByteArray, type: String, data: ByteArray): ByteArray =
        insertBeforeIend(png, type, data)

    fun strip(png: ByteArray, types: Set<String>): ByteArray =
        assemble(parse(png).filterNot { it.type in types }.map { it.type to it.data })

    /**
     * If the type occurs more than once, the last occurrence wins. Null means there is no such
     * chunk.
     */
    fun chunkData(png: ByteArray, type: String): ByteArray? =
        parse(png).lastOrNull { it.type == type }?.data

    fun encodeRgb(width: Int, height: Int, pixel: (Int, Int) -> Int): ByteArray {
        require(width > 0 && height > 0)
        // Each scanline has one filter byte plus 3 bytes per pixel, so a 2x1 image needs 7 raw
        // bytes.
        val raw = ByteArray((width * 3 + 1) * height)
        var cursor = 0
        for (y in 0 until height) {
            // Filter type 0 (none) at the start of every scanline
            raw[cursor++] = 0
            for (x in 0 until width) {
                // The callback returns 0xRRGGBB, and bits above the low 24 are ignored.
                val value = pixel(x, y)
                raw[cursor++] = ((value ushr 16) and 0xff).toByte()
                raw[cursor++] = ((value ushr 8) and 0xff).toByte()
                raw[cursor++] = (value and 0xff).toByte()
            }
        }
        val ihdr = ByteArray(13)
        writeInt(ihdr, 0, width)
        writeInt(ihdr, 4, height)
        // Bit depth 8, colour type 2 (truecolour RGB)
        ihdr[8] = 8
        ihdr[9] = 2
        // IHDR bytes 10 to 12 stay zero, which selects deflate compression, standard filtering and
        // no interlace.
        return assemble(
            listOf(
                "IHDR" to ihdr,
                "IDAT" to zlib(raw),
                "IEND" to ByteArray(0),
            ),
        )
    }

    private fun assemble(chunks: List<Pair<String, ByteArray>>): ByteArray {
        val output = ByteArrayOutputStream()
        output.write(SIGNATURE)
        // CRCs from parsed input are not reused; encodeChunk recomputes each one from type and
        // data.
        chunks.forEach { (type, data) -> output.write(encodeChunk(type, data)) }
        return output.toByteArray()
    }

    private fun encodeChunk(type: String, data: ByteArray): ByteArray {
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        require(typeBytes.size == 4)
        val crc = CRC32().apply {
            update(typeBytes)
            update(data)
        }.value.toInt()
        // The layout is a 4-byte data length, the 4-byte type, the data and a 4-byte CRC, so an
        // empty IEND becomes 12 bytes.
        return ByteArray(12 + data.size).also { result ->
            writeInt(result, 0, data.size)
            typeBytes.copyInto(result, 4)
            data.copyInto(result, 8)
            writeInt(result, 8 + data.size, crc)
        }
    }

    private fun zlib(data: ByteArray): ByteArray {
        val compressor = Deflater(Deflater.BEST_SPEED)
        compressor.setInput(data)
        compressor.finish()
        val buffer = ByteArray(8192)
        val output = ByteArrayOutputStream()
        while (!compressor.finished()) {
            val written = compressor.deflate(buffer)
            // Stops the loop once deflate reports it is finished and has no more output.
            if (written == 0 && compressor.finished()) break
            output.write(buffer, 0, written)
        }
        // end releases the compressor's native resources.
        compressor.end()
        return output.toByteArray()
    }

    /**
     * Masking with 255 undoes sign extension of each byte, so the bytes 00 00 01 2C read as 300.
     */
    private fun readInt(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 255) shl 24) or
            ((bytes[offset + 1].toInt() and 255) shl 16) or
            ((bytes[offset + 2].toInt() and 255) shl 8) or
            (bytes[offset + 3].toInt() and 255)

    private fun writeInt(bytes: ByteArray, offset: Int, value: Int) {
        // toByte keeps the low 8 bits, so each shift picks out one byte, most significant first.
        bytes[offset] = (value ushr 24).toByte()
        bytes[offset + 1] = (value ushr 16).toByte()
        bytes[offset + 2] = (value ushr 8).toByte()
        bytes[offset + 3] = value.toByte()
    }

    private fun decodeAscii(bytes: ByteArray, offset: Int, length: Int): String =
        String(bytes, offset, length, Charsets.US_ASCII)
}
