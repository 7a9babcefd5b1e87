/*
 * Checks the failure rules of the container layers one at a time: CryptoEngine's seal and open
 * pair, ProtectionService's input checks and unlock outcomes, ShpPayload's byte layout,
 * PngChunkParser's chunk walk, and the .shp backup read by ShpDecoder. The tests share one photo,
 * one solid cover PNG, one password and one ProtectionService, which JUnit builds anew for each
 * test method. Most malformed-input cases go through formatError, so each check compares the exact
 * ContainerFormatException message rather than only the exception type.
 */
package com.alvinia.container

import com.alvinia.crypto.CryptoEngine
import com.alvinia.crypto.SealedBlob
import com.alvinia.domain.ProtectionException
import com.alvinia.domain.ProtectionService
import com.alvinia.domain.UnlockOutcome
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that sealing and reading a container rest on, from the cipher to the PNG and the backup. */
class SealingRulesTest {
    private val password = "una clave larga".toCharArray()
    /**
     * 3000 bytes following index*7 cut to a byte; this is neither a PNG nor a container, which the
     * service and parser checks below rely on.
     */
    private val photo = ByteArray(3000) { (it * 7).toByte() }
    /**
     * A 6x4 single-colour cover; the CRC and truncation cases below index into its bytes, so they
     * depend on its chunk layout.
     */
    private val cover = CoverPng.solid(6, 4, 0x336699)
    private val service = ProtectionService()

    /**
     * Fails unless the block throws ContainerFormatException, and returns that exception's message
     * for an exact comparison.
     */
    private fun formatError(block: () -> Unit) = assertThrows(ContainerFormatException::class.java, block).message

    @Test
    fun cryptoRefusesAWrongPasswordAndAnyAlteredByte() {
        val crypto = CryptoEngine()
        val blob = crypto.seal(photo, password)
        assertArrayEquals(photo, crypto.open(blob, password))
        // A wrong password yields null rather than an exception, the same result as tampering.
        assertNull(crypto.open(blob, "otra clave larga".toCharArray()))
        // One ciphertext byte is changed by one; open must detect this and return null instead of
        // altered plaintext.
        val cipher = blob.ciphertext.copyOf().also { it[5] = (it[5] + 1).toByte() }
        assertNull(crypto.open(SealedBlob(1, 0, blob.salt, blob.wrapNonce, blob.dataNonce, blob.wrappedDek, cipher), password))
        // Altering the first byte of the wrapped key is refused the same way.
        val wrapped = blob.wrappedDek.copyOf().also { it[0] = (it[0] + 1).toByte() }
        assertNull(crypto.open(SealedBlob(1, 0, blob.salt, blob.wrapNonce, blob.dataNonce, wrapped, blob.ciphertext), password))
        // Only the second header field differs, from 0 to 1, and open still returns null with the
        // right password.
        assertNull(crypto.open(SealedBlob(1, 1, blob.salt, blob.wrapNonce, blob.dataNonce, blob.wrappedDek, blob.ciphertext), password))
    }

    @Test
    fun protectionServiceChecksItsInputsAndNamesEachFailure() {
        assertEquals("No hay fotografía para proteger.", assertThrows(ProtectionException::class.java) {
            service.protect(ByteArray(0), cover, password)
        }.message)
        assertEquals("La clave necesita al menos 8 caracteres.", assertThrows(ProtectionException::class.java) {
            service.protect(photo, cover, "1234567".toCharArray())
        }.message)
        assertEquals("la portada tiene que ser un PNG", formatError { service.protect(photo, photo, password) })

        val sealed = service.protect(photo, cover, password)
        // The .shp backup is the protected PNG plus exactly 12 bytes of its own framing.
        assertEquals(sealed.protectedPng.size.toLong() + 12, sealed.shpBackup.size.toLong())
        val opened = service.unlock(sealed.shpBackup, password) as UnlockOutcome.Success
        assertArrayEquals(photo, opened.bytes)
        // Unlock reports a wrong password as an outcome value, not as a thrown error.
        assertEquals(UnlockOutcome.AuthenticationFailed, service.unlock(sealed.protectedPng, "mal mal mal".toCharArray()))
        // A real PNG without the private chunk and a non-PNG file get two different
        // InvalidContainer messages.
        assertEquals(
            UnlockOutcome.InvalidContainer("el PNG no contiene el bloque privado shPd"),
            service.unlock(cover, password),
        )
        assertEquals(UnlockOutcome.InvalidContainer("este archivo no es un contenedor AlviNia"), service.unlock(photo, password))
    }

    @Test
    fun payloadDecodingRefusesMalformedBlocks() {
        val blob = SealedBlob(1, 0, ByteArray(16), ByteArray(12), ByteArray(12), ByteArray(48), ByteArray(40))
        val payload = ShpPayload.encode(blob)
        // Header fields and both nonces take 46 bytes and the two arrays 88 more (48 wrapped key,
        // 40 ciphertext), leaving 6 bytes of further framing in the expected 140.
        assertEquals(100 + 16 + 24, payload.size)
        assertArrayEquals(blob.ciphertext, ShpPayload.decode(payload).ciphertext)

        // Each case alters a fresh copy, so one change never leaks into the next check.
        fun changed(at: Int, value: Int) = payload.copyOf().also { it[at] = value.toByte() }
        assertEquals("el bloque privado no es SHP-1", formatError { ShpPayload.decode(changed(0, 'X'.code)) })
        // Byte 4 follows the 4-byte magic, so changing it to 2 makes the version unsupported.
        assertEquals("versión SHP-1 no soportada", formatError { ShpPayload.decode(changed(4, 2)) })
        // The wrapped key's size sits after magic, version, flags, salt and both nonces: 4+1+1+16+12+12 = 46.
        assertEquals("sobre de clave inválido", formatError { ShpPayload.decode(changed(47, 8)) })
        // Decode checks the length both ways: one byte short is truncation and one extra byte is
        // leftover data, so the payload must be used up exactly.
        assertEquals("bloque privado truncado", formatError { ShpPayload.decode(payload.copyOf(payload.size - 1)) })
        assertEquals("bytes sobrantes en el bloque privado", formatError { ShpPayload.decode(payload + 0) })
    }

    @Test
    fun pngParsingRefusesBrokenFilesAndKeepsOneShpdChunk() {
        // Inserting shPd twice leaves a single shPd chunk holding the later data, placed before
        // IEND.
        val twice = PngChunkParser.insertBeforeIend(PngChunkParser.insertBeforeIend(cover, "shPd", byteArrayOf(1)), "shPd", byteArrayOf(2))
        assertEquals(listOf("IHDR", "IDAT", "shPd", "IEND"), PngChunkParser.parse(twice).map { it.type })
        assertArrayEquals(byteArrayOf(2), PngChunkParser.chunkData(twice, "shPd"))

        assertEquals("no es un PNG", formatError { PngChunkParser.parse(photo) })
        // Byte 20 lies inside IHDR's data (8 signature + 4 length + 4 type = 16), so the stored
        // CRC no longer matches.
        val badCrc = cover.copyOf().also { it[20] = (it[20] + 1).toByte() }
        assertTrue(formatError { PngChunkParser.parse(badCrc) }!!.startsWith("CRC inválido"))
        // IEND takes 12 bytes (empty length, type, CRC): dropping 12 removes it whole, while
        // dropping 14 also cuts 2 bytes from the IDAT chunk's CRC, which reads as a truncated
        // chunk.
        assertEquals("chunk PNG truncado", formatError { PngChunkParser.parse(cover.copyOf(cover.size - 14)) })
        assertEquals("PNG sin IEND", formatError { PngChunkParser.parse(cover.copyOf(cover.size - 12)) })
    }

    @Test
    fun backupDecodingRefusesOtherVersionsAndTruncation() {
        // writeBackup wraps the cover PNG and readProtectedPng returns it byte for byte; byte 4 of
        // the backup holds its version.
        val backup = ShpEncoder().writeBackup(cover)
        assertArrayEquals(cover, ShpDecoder().readProtectedPng(backup))
        assertEquals("versión de respaldo no soportada", formatError {
            ShpDecoder().readProtectedPng(backup.copyOf().also { it[4] = 2 })
        })
        assertEquals("respaldo .shp truncado", formatError { ShpDecoder().readProtectedPng(backup.copyOf(backup.size - 1)) })
        // The backup writer refuses input that is not a PNG.
        assertEquals("el respaldo necesita el PNG protegido", formatError { ShpEncoder().writeBackup(photo) })
    }
}
