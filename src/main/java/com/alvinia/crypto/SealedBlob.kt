package com.alvinia.crypto

/**
 * The sealed form of one photo, as ShpPayload stores it in the `shPd` chunk: the Argon2id [salt], the data key
 * wrapped by the password key under [wrapNonce], and the photo sealed by the data key under [dataNonce].
 */
class SealedBlob(
    val version: Int,
    val flags: Int,
    val salt: ByteArray,
    val wrapNonce: ByteArray,
    val dataNonce: ByteArray,
    val wrappedDek: ByteArray,
    val ciphertext: ByteArray,
)
