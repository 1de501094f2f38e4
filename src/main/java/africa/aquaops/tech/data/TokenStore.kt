package africa.aquaops.tech.data

/**
 * Persists session tokens. [clear] wipes stored credentials.
 */
interface TokenStore {
    /**
     * May return null, so callers must handle having no stored tokens.
     */
    fun tokens(): Tokens?
    fun save(tokens: Tokens)
    fun clear()
}
