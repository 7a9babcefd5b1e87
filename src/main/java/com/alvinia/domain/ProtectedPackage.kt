package com.alvinia.domain

/** Result of a successful protect operation. */
class ProtectedPackage(
    val protectedPng: ByteArray,
    val shpBackup: ByteArray,
    val contentHash: String,
    val originalSize: Long,
)
