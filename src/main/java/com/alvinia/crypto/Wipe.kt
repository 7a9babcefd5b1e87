package com.alvinia.crypto

/** Zeroes [bytes] in place, so key material and plaintext do not linger in memory. */
fun wipe(bytes: ByteArray) = bytes.fill(0)
