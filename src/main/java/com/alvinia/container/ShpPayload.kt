/*
 * Serialises a SealedBlob into shPd chunk data and parses it back in a fixed field order. The
 * order is magic, version, flags, a 16-byte salt, two 12-byte nonces, a 2-byte length with the
 * wrapped key, then a 4-byte length with the ciphertext. decode rejects a wrong magic or version,
 * out-of-range lengths, short input and trailing bytes.
 */
package com.alvinia.container

import com.alvinia.crypto.SealedBlob
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException

object ShpPayload {
    private val MAGIC = "SHP1".toByteArray(Charsets.US_ASCII)
    /**
     * Upper bounds for the two length fields, checked before any array is allocated from them.
     */
    private const val MAX_WRAPPED = 512
    private const val MAX_CIPHER = 64 * 1024 * 1024

    fun encode(blob: SealedBlob): ByteArray =
        ByteArrayOutputStream().use { buffer ->
            DataOutputStream(buffer).use { output ->
                output.write(MAGIC)
                // writeByte and writeShort keep only the low 8 and 16 bits, so larger values would
                // not round-trip.
                output.writeByte(blob.version)
                output.writeByte(blob.flags)
                // No sizes are written for the salt and nonces, and decode reads exactly 16, 12
                // and 12 bytes. A blob with other sizes would misalign every later field.
                output.write(blob.salt)
                output.write(blob.wrapNonce)
                output.write(blob.dataNonce)
                output.writeShort(blob.wrappedDek.size)
                output.write(blob.wrappedDek)
                output.writeInt(blob.ciphertext.size)
                output.write(blob.ciphertext)
            }
            buffer.toByteArray()
        }

    fun decode(bytes: ByteArray): SealedBlob {
        return try {
            val input = DataInputStream(ByteArrayInputStream(bytes))
            val magic = ByteArray(4)
            input.readFully(magic)
            if (!magic.contentEquals(MAGIC)) {
                throw ContainerFormatException("el bloque privado no es SHP-1")
            }
            val version = input.readUnsignedByte()
            if (version != 1) {
                throw ContainerFormatException("versión SHP-1 no soportada")
            }
            val flags = input.readUnsignedByte()
            val salt = ByteArray(16).also(input::readFully)
            val wrapNonce = ByteArray(12).also(input::readFully)
            val dataNonce = ByteArray(12).also(input::readFully)
            // The fixed part before the wrapped key is 48 bytes. With the minimum 32-byte key and
            // 16-byte ciphertext, a valid payload is at least 100 bytes.
            val wrappedSize = input.readUnsignedShort()
            if (wrappedSize !in 32..MAX_WRAPPED) {
                throw ContainerFormatException("sobre de clave inválido")
            }
            val wrappedDek = ByteArray(wrappedSize).also(input::readFully)
            val cipherSize = input.readInt()
            // A size whose high bit is set reads as negative and also falls outside this range.
            // The maximum is 67,108,864 bytes.
            if (cipherSize !in 16..MAX_CIPHER) {
                throw ContainerFormatException("tamaño de datos cifrados inválido")
            }
            val ciphertext = ByteArray(cipherSize).also(input::readFully)
            // An in-memory stream reports its exact remaining count through available, so any
            // bytes after the ciphertext are rejected.
            if (input.available() != 0) {
                throw ContainerFormatException("bytes sobrantes en el bloque privado")
            }
            SealedBlob(version, flags, salt, wrapNonce, dataNonce, wrappedDek, ciphertext)
        } catch (error: ContainerFormatException) {
            throw error
        } catch (error: EOFException) {
            throw ContainerFormatException("bloque privado truncado")
        }
    }
}
