package com.alvinia.domain

import com.alvinia.crypto.wipe

/**
 * Holds in-memory-only state: the captured private image, the cover, the external-mode container and
 * the unlocked original. Each setter wipes the previous buffer before replacing it; the clear methods
 * wipe and drop their respective fields.
 */
class SessionStore {

    /**
     * One lock guards all four fields, so clearAll never interleaves with a setter.
     */
    private val lock = Any()

    private var privateImage: ByteArray? = null
    private var coverPng: ByteArray? = null
    private var externalContainer: ByteArray? = null
    private var unlockedOriginal: ByteArray? = null

    /**
     * The buffer is stored without copying and is wiped by the next set or clear. Passing the
     * array already held wipes it before storing it again.
     */
    fun setPrivate(bytes: ByteArray) = synchronized(lock) {
        privateImage?.let { wipe(it) }
        privateImage = bytes
    }

    /**
     * Returns the stored array itself. A later set or clear zeroes it under any reader still
     * holding it.
     */
    fun peekPrivate(): ByteArray? = synchronized(lock) { privateImage }

    fun setCover(bytes: ByteArray) = synchronized(lock) {
        coverPng?.let { wipe(it) }
        coverPng = bytes
    }

    fun peekCover(): ByteArray? = synchronized(lock) { coverPng }

    fun setExternal(bytes: ByteArray) = synchronized(lock) {
        externalContainer?.let { wipe(it) }
        externalContainer = bytes
    }

    fun peekExternal(): ByteArray? = synchronized(lock) { externalContainer }

    fun setUnlocked(bytes: ByteArray) = synchronized(lock) {
        unlockedOriginal?.let { wipe(it) }
        unlockedOriginal = bytes
    }

    fun peekUnlocked(): ByteArray? = synchronized(lock) { unlockedOriginal }

    /** Drop the captured private image only, keeping the cover loaded. */
    fun clearPrivate() = synchronized(lock) {
        privateImage?.let { wipe(it) }
        privateImage = null
    }

    /** Wipes and drops the captured private image and the cover. */
    fun clearCapture() = synchronized(lock) {
        // Both buffers are wiped before either reference is dropped, within one lock hold.
        privateImage?.let { wipe(it) }
        coverPng?.let { wipe(it) }
        privateImage = null
        coverPng = null
    }

    /** Wipes and drops the unlocked original. */
    fun clearUnlocked() = synchronized(lock) {
        unlockedOriginal?.let { wipe(it) }
        unlockedOriginal = null
    }

    fun clearExternal() = synchronized(lock) {
        externalContainer?.let { wipe(it) }
        externalContainer = null
    }

    fun clearAll() = synchronized(lock) {
        privateImage?.let { wipe(it) }
        coverPng?.let { wipe(it) }
        externalContainer?.let { wipe(it) }
        unlockedOriginal?.let { wipe(it) }
        privateImage = null
        coverPng = null
        externalContainer = null
        unlockedOriginal = null
    }
}
