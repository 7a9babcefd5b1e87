package com.alvinia.data.db

/**
 * Single-bit values, 1 and 2, that can be OR-combined into one Int.
 */
object VaultFlags {
    const val HAS_BACKUP = 1
    const val IMPORTED = 1 shl 1
}
