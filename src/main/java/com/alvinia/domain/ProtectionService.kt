package com.alvinia.domain

import com.alvinia.container.ContainerFormatException
import com.alvinia.container.ShpDecoder
import com.alvinia.container.ShpEncoder
import com.alvinia.crypto.CryptoEngine
import com.alvinia.crypto.SealedBlob
import com.alvinia.crypto.wipe
import java.security.MessageDigest
import java.util.Arrays

/**
 * Seals the original's bytes, embeds the sealed blob into a cover image, then reads back through the
 * full unlock path to verify nothing was lost. The verification copy is wiped right after comparison.
 */
class ProtectionService(
    private val crypto: CryptoEngine = CryptoEngine(),
    private val encoder: ShpEncoder = ShpEncoder(),
    private val decoder: ShpDecoder = ShpDecoder(),
) {

    /**
     * Steps: (1) seal, (2) embed into the cover, (3) read back and compare byte-for-byte, (4) wipe the
     * read-back copy, (5) write a backup copy of the protected PNG. Throws an informative
     * [ProtectionException] on any failure.
     */
    fun protect(original: ByteArray, coverPng: ByteArray, password: CharArray): ProtectedPackage {
        if (original.isEmpty()) throw ProtectionException("No hay fotografía para proteger.")
        // Counts characters, not bytes: an 8-character password passes.
        if (password.size < 8) throw ProtectionException("La clave necesita al menos 8 caracteres.")

        val blob: SealedBlob = crypto.seal(original, password)
        val protectedPng = encoder.embed(coverPng, blob)

        // Verification: read back through the complete unlock path and compare.
        val check = unlock(protectedPng, password)
        // Authentication failure and an unreadable container both end here, so nothing is returned
        // from a container that cannot be read back.
        val recovered = (check as? UnlockOutcome.Success)?.bytes
            ?: throw ProtectionException("La verificación del contenedor falló. No se guardó nada.")
        // Compare before wiping, because wiping overwrites recovered.
        val identical = Arrays.equals(recovered, original)
        // Wipe the read-back copy immediately — it was only needed for the comparison above.
        wipe(recovered)
        if (!identical) {
            throw ProtectionException("La verificación del contenedor falló. No se guardó nada.")
        }

        val backup = encoder.writeBackup(protectedPng)
        return ProtectedPackage(
            protectedPng = protectedPng,
            shpBackup = backup,
            contentHash = sha256Hex(protectedPng),
            originalSize = original.size.toLong(),
        )
    }

    /** Unlocks a container. The buffer returned on success is wiped only by the caller. */
    fun unlock(container: ByteArray, password: CharArray): UnlockOutcome {
        val blob = try {
            decoder.readBlob(container)
        } catch (e: ContainerFormatException) {
            // Used when the format exception carries no message.
            return UnlockOutcome.InvalidContainer(e.message ?: "contenedor inválido")
        }
        val bytes = crypto.open(blob, password) ?: return UnlockOutcome.AuthenticationFailed
        return UnlockOutcome.Success(bytes)
    }

    companion object {
        fun sha256Hex(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            val sb = StringBuilder(digest.size * 2)
            // A Byte formatted with %x is treated as unsigned, so 0xAB gives "ab". The 32-byte
            // digest yields 64 hex characters.
            for (b in digest) sb.append(String.format("%02x", b))
            return sb.toString()
        }
    }
}
