package africa.aquaops.tech.domain

/**
 * A snapshot of the outbox: queue depth, how long the oldest pending entry has waited,
 * and since when the app has been offline.
 */
data class SyncReport(
    val queueLength: Int,
    val oldestPendingAgeSec: Long?,
    val offlineSinceMs: Long?,
)
