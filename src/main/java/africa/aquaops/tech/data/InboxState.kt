package africa.aquaops.tech.data

/**
 * UI state for the inbox list.
 *
 * `total` is used to know when the end of the result set has been reached.
 *
 * Two-stage loading:
 *  - `loading`     refresh in flight
 *  - `loadingMore` appending the next page
 */
data class InboxState(
    val items: List<InboxItem> = emptyList(),
    val total: Int = 0,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    /** Once true, at least one load has completed. */
    val loadedOnce: Boolean = false,
) {
    /**
     * Stays false until a load completes, so the initial empty state with total 0 doesn't count as
     * the end.
     */
    val endReached: Boolean get() = loadedOnce && items.size >= total
}
