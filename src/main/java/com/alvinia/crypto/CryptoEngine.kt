package com.alvinia.crypto

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/**
 * Seals a photo under a password. Argon2id derives a key from the password and a random salt; that key wraps
 * a random data key with AES-GCM under the wrap nonce, and the data key seals the photo with AES-GCM under
 * the data nonce. The version and flags bytes are authenticated with both, so altering any field fails.
 */
class CryptoEngine(private val random: SecureRandom = SecureRandom()) {

    fun seal(plain: ByteArray, password: CharArray): SealedBlob {
        val salt = randomBytes(SALT_SIZE)
        val wrapNonce = randomBytes(NONCE_SIZE)
        val dataNonce = randomBytes(NONCE_SIZE)
        val dek = randomBytes(KEY_SIZE)
        val kek = deriveKey(password, salt)
        try {
            val header = header(VERSION, 0)
            val wrapped = gcm(Cipher.ENCRYPT_MODE, kek, wrapNonce, header, dek)
            val ciphertext = gcm(Cipher.ENCRYPT_MODE, dek, dataNonce, header, plain)
            return SealedBlob(VERSION, 0, salt, wrapNonce, dataNonce, wrapped, ciphertext)
        } finally {
            wipe(kek)
            wipe(dek)
        }
    }

    /** The photo, or null when the password is wrong or any part of [blob] was altered. */
    fun open(blob: SealedBlob, password: CharArray): ByteArray? {
        val kek = deriveKey(password, blob.salt)
        var dek: ByteArray? = null
        return try {
            val header = header(blob.version, blob.flags)
            dek = gcm(Cipher.DECRYPT_MODE, kek, blob.wrapNonce, header, blob.wrappedDek)
            gcm(Cipher.DECRYPT_MODE, dek, blob.dataNonce, header, blob.ciphertext)
        } catch (_: GeneralSecurityException) {
            null
        } finally {
            wipe(kek)
            dek?.let { wipe(it) }
        }
    }

    private fun deriveKey(password: CharArray, salt: ByteArray): ByteArray {
        val encoded: ByteBuffer = Charsets.UTF_8.encode(CharBuffer.wrap(password))
        val passwordBytes = ByteArray(encoded.remaining()).also { encoded.get(it) }
        // The encoder's buffer holds the password too.
        wipe(encoded.array())
        val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withSalt(salt)
            .withIterations(ITERATIONS)
            .withMemoryAsKB(MEMORY_KB)
            .withParallelism(PARALLELISM)
            .build()
        val key = ByteArray(KEY_SIZE)
        try {
            Argon2BytesGenerator().apply { init(params) }.generateBytes(passwordBytes, key)
        } finally {
            wipe(passwordBytes)
        }
        return key
    }

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray, input: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        cipher.updateAAD(aad)
        return cipher.doFinal(input)
    }

    private fun header(version: Int, flags: Int) = byteArrayOf(version.toByte(), flags.toByte())

    private fun randomBytes(size: Int) = ByteArray(size).also { random.nextBytes(it) }

    private companion object {
        const val VERSION = 1
        const val SALT_SIZE = 16
        const val NONCE_SIZE = 12
        const val KEY_SIZE = 32
        const val TAG_BITS = 128
        // RFC 9106's second recommended setting: 64 MiB, 3 passes, 4 lanes.
        const val MEMORY_KB = 64 * 1024
        const val ITERATIONS = 3
        const val PARALLELISM = 4
    }
}
