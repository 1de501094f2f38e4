package africa.aquaops.tech.domain

/** The WebSocket retry delay: 1 s on the first retry, doubling, capped at 30 s.
 *  Pure so the schedule is testable without a socket. */
object Backoff {

    /** The close code for an ended session. */
    const val CLOSE_SESSION_ENDED = 4401

    /** Delay before reconnect attempt [failures] (1 = the first retry). */
    fun reconnectMs(failures: Int): Long = minOf(30_000L, 1_000L shl (failures - 1).coerceIn(0, 5))

    /** Keepalive interval. */
    const val PING_MS = 25_000L
}
