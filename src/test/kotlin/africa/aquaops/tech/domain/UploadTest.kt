/*
 * Checks Upload, which sends queued location points. outcomeOf reads a response status into a
 * SendOutcome, stale picks the points to discard, batches groups the rest per job, and waitMs
 * picks the pause before the next try.
 */
package africa.aquaops.tech.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class UploadTest {
    private val now = 1_710_158_400_000L
    private fun point(job: String, atMs: Long) = PendingPoint(job, Iso.format(atMs), 6.5, 3.4, 10, null, null, null, null)

    @Test
    fun eachResponseStatusSettlesTheBatchItsOwnWay() {
        // A 204 passes the extra arguments through into Accepted unchanged.
        assertEquals(SendOutcome.Accepted(false, 15, true, "x"), Upload.outcomeOf(204, null, false, 15, true, "x"))
        assertEquals(SendOutcome.Rate(null), Upload.outcomeOf(429, null))
        assertEquals(SendOutcome.DropBatch, Upload.outcomeOf(400, null))
        // A 400 drops the batch, while 403, 404 and 409 drop the whole job. 401 and 503 are
        // retried even when a wait is given.
        assertEquals(listOf(SendOutcome.DropJob, SendOutcome.DropJob, SendOutcome.DropJob), listOf(403, 404, 409).map { Upload.outcomeOf(it, null) })
        assertEquals(listOf(SendOutcome.Retry, SendOutcome.Retry), listOf(401, 503).map { Upload.outcomeOf(it, 5) })
    }

    @Test
    fun stalePointsAreTooOldUnreadableOrForAJobNoLongerShared() {
        // A point exactly MAX_AGE_MS old is still fresh; one millisecond older is stale.
        val fresh = point("a", now - Upload.MAX_AGE_MS)
        val old = point("a", now - Upload.MAX_AGE_MS - 1)
        val unreadable = fresh.copy(recordedAt = "yesterday")
        val unshared = point("b", now)
        // The DUTY point is kept because DUTY is in the shared set, as job a is.
        val duty = point(Upload.DUTY, now)
        assertEquals(
            listOf(old, unreadable, unshared),
            Upload.stale(listOf(fresh, old, unreadable, unshared, duty), now, setOf("a", Upload.DUTY)),
        )
    }

    @Test
    fun batchesHoldOneJobEachOldestFirstAndAtMostBatchPoints() {
        // The points for a are made newest first, 1 s apart, while the single b point is an hour
        // old.
        val a = (1..Upload.BATCH + 1).map { point("a", now - it * 1_000L) }
        val b = point("b", now - 3_600_000)
        val batches = Upload.batches(a + b)
        // The b batch comes first as the oldest. The BATCH + 1 points for a split into one full
        // batch and a single leftover.
        assertEquals(listOf("b" to 1, "a" to Upload.BATCH, "a" to 1), batches.map { (job, span) -> job to span.size })
        // Reversing the newest-first list gives the oldest-first order of the full batch.
        assertEquals(a.reversed().take(Upload.BATCH), batches[1].second)
    }

    @Test
    fun theWaitIsTheServersOnARateLimitElseTheFailureBackoff() {
        // A rate limit waits the server's 12 s, or RATE_PAUSE_MS when none is given. A retry waits
        // 8 s after 3 failures and 60 s after 6.
        assertEquals(12_000L, Upload.waitMs(SendOutcome.Rate(12), 5))
        assertEquals(Upload.RATE_PAUSE_MS, Upload.waitMs(SendOutcome.Rate(null), 5))
        assertEquals(8_000L, Upload.waitMs(SendOutcome.Retry, 3))
        assertEquals(60_000L, Upload.waitMs(SendOutcome.Retry, 6))
    }
}
