package africa.aquaops.tech.domain

/**
 * Sync-health model derived from the connectivity signal and the outbox state.
 *
 *   SYNCED   = online, outbox fully drained
 *   SYNCING  = online, flushing or with rows still waiting
 *   OFFLINE  = off the network
 */
enum class SyncStatus {
    SYNCED,
    SYNCING,
    OFFLINE,
    ;

    companion object {
        /**
         * Precedence — offline > syncing > synced.
         *
         * @param online the connectivity signal (false ⇒ [OFFLINE]).
         * @param syncing a flush is in progress.
         * @param waiting rows still waiting to be sent; any pending row reads SYNCING.
         */
        fun of(online: Boolean, syncing: Boolean, waiting: Int): SyncStatus = when {
            // Checked first, so rows still queued while offline read OFFLINE, never SYNCING.
            !online -> OFFLINE
            // Only a positive count means waiting; zero or negative falls through to SYNCED.
            syncing || waiting > 0 -> SYNCING
            else -> SYNCED
        }
    }
}
