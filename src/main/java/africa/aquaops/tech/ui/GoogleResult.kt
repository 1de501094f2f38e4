package africa.aquaops.tech.ui

/** What the Google flow produced: an id_token with its nonce, a cancel, or a failure. */
sealed interface GoogleResult {
    /**
     * The nonce is the one the id_token was requested with.
     */
    data class Token(val idToken: String, val nonce: String) : GoogleResult
    data object Cancelled : GoogleResult
    data class Failed(val title: String, val text: String) : GoogleResult
}
