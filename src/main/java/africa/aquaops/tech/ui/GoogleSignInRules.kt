package africa.aquaops.tech.ui

import java.security.SecureRandom

/**
 * The non-UI part of the Google flow: generating a nonce, and turning a failure into
 * plain words.
 */
object GoogleSignInRules {

    /** A fresh random value. 16 bytes as 32 hex chars. */
    fun newNonce(random: SecureRandom = SecureRandom()): String {
        // 16 bytes give 128 random bits.
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        // %02x pads to two chars and prints negative bytes unsigned, so -1 gives "ff" and 10 gives
        // "0a"; the result is always 32 lowercase hex chars.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Turn the kind of failure we hit into words the user can act on — the cause and
     * its fix, never a raw exception.
     */
    fun failure(kind: String): GoogleResult.Failed = when (kind) {
        "no_account" -> GoogleResult.Failed(
            title = "No Google account",
            text = "Add a Google account to this phone in Settings, then try again.",
        )
        "unavailable" -> GoogleResult.Failed(
            title = "Google is not available",
            text = "Check your connection and try again, or sign in with your password.",
        )
        else -> GoogleResult.Failed(
            title = "Google sign-in did not work",
            text = "Try again, or sign in with your password.",
        )
    }
}
