package com.alvinia.domain

/**
 * Result of attempting to unlock a protected container. [Success.bytes] is a read-back copy held in
 * memory the caller must display or wipe — it is never written to storage by [ProtectionService].
 */
sealed class UnlockOutcome {
    /**
     * A plain class, so two results are equal only if they are the same instance.
     */
    class Success(val bytes: ByteArray) : UnlockOutcome()
    data object AuthenticationFailed : UnlockOutcome()
    data class InvalidContainer(val reason: String) : UnlockOutcome()
}
