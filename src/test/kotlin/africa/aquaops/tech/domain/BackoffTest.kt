/*
 * Checks the reconnect delay: 1 s for attempts 0 and 1, doubling from there so attempt 5 waits 16
 * s, and capped at 30 s.
 */
package africa.aquaops.tech.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class BackoffTest {
    @Test
    fun reconnectDelayStartsAtOneSecondDoublesAndCapsAtThirty() {
        assertEquals(
            listOf(1_000L, 1_000L, 2_000L, 16_000L, 30_000L, 30_000L),
            listOf(0, 1, 2, 5, 6, 100).map(Backoff::reconnectMs),
        )
    }
}
