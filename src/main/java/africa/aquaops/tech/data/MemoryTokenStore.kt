package africa.aquaops.tech.data

/**
 * In-memory [TokenStore]; tokens are lost when the process ends.
 */
class MemoryTokenStore(private var current: Tokens? = null) : TokenStore {
    override fun tokens(): Tokens? = current
    /**
     * Replaces any earlier tokens; tokens() returns null until saved or after clear().
     */
    override fun save(tokens: Tokens) { current = tokens }
    override fun clear() { current = null }
}
