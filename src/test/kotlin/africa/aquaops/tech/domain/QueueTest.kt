/*
 * Checks Queue, which judges each server answer to a queued change and sorts a batch of answers.
 * outcome reads a status, the change kind, a code, a message and an optional reason. settle
 * applies outcome to every answer, using the batch's id-to-kind map. oldestAgeSec and backoffSec
 * time the queue.
 */
package africa.aquaops.tech.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class QueueTest {
    @Test
    fun appliedAndAlreadyDoneRefusalsCountAsDelivered() {
        assertEquals(PushOutcome.Applied, Queue.outcome("applied", "job.note", null, null, "conflict"))
        // A rejected answer with reason already_done counts as Applied, whatever its code.
        assertEquals(PushOutcome.Applied, Queue.outcome("rejected", "job.note", "conflict", "x", "already_done"))
    }

    @Test
    fun aRefusalIsWordedByConflictsWithMissingCodeAndMessageAsEmpty() {
        // The refusal text is worded from the kind, here a note, and a null code becomes an empty
        // string.
        assertEquals(
            PushOutcome.Refused("", "The office did not accept this note.", false),
            Queue.outcome("rejected", "job.note", null, null),
        )
    }

    @Test
    fun anUnsettledAnswerWaitsOnlyForFiles() {
        // A pending answer waits only with reason waiting_for_files. An error answer fails
        // whatever its reason.
        assertEquals(PushOutcome.Waiting, Queue.outcome("pending", "job.note", null, null, "waiting_for_files"))
        assertEquals(PushOutcome.Failed, Queue.outcome("error", "job.note", null, null, "timeout"))
    }

    @Test
    fun settleSplitsAnswersInArrivalOrderAndAnyFailureStopsProgress() {
        val s = Queue.settle(
            mapOf("a" to "job.note", "b" to "job.part", "c" to "job.note"),
            listOf(
                Queue.Answer("c", "applied"),
                Queue.Answer("x", "rejected", "invalid"),
                Queue.Answer("a", "applied"),
                Queue.Answer("b", "error"),
                Queue.Answer("d", "pending", reason = "waiting_for_files"),
            ),
        )
        assertEquals(listOf("c", "a"), s.applied)
        // An id the batch does not know is judged as a plain "change", not dropped.
        assertEquals(listOf("x" to PushOutcome.Refused("invalid", "The office did not accept this change.", false)), s.refused)
        assertEquals(listOf("b"), s.failed)
        assertEquals(listOf("d"), s.waiting)
        // c and a were applied, yet the failed b leaves progressed false.
        assertFalse(s.progressed)
        // A waiting answer alone counts as progress, while no answers at all do not.
        assertTrue(Queue.settle(emptyMap(), listOf(Queue.Answer("d", "pending", reason = "waiting_for_files"))).progressed)
        assertFalse(Queue.settle(emptyMap(), emptyList()).progressed)
    }

    @Test
    fun oldestAgeSkipsUnreadableTimesAndNeverGoesNegative() {
        val now = 1_700_000_000_000L
        // junk is skipped, and the oldest readable time, 65 s back, sets the age. A time in the
        // future gives 0, and no readable time gives null.
        assertEquals(65L, Queue.oldestAgeSec(listOf("junk", Iso.format(now - 5_000), Iso.format(now - 65_000)), now))
        assertEquals(0L, Queue.oldestAgeSec(listOf(Iso.format(now + 60_000)), now))
        assertNull(Queue.oldestAgeSec(listOf("junk"), now))
    }

    @Test
    fun backoffDoublesFromTwoSecondsAndCapsAtFiveMinutes() {
        // Attempt n waits 2^(n+1) s, with negatives treated as 0. So 0 gives 2, 2 gives 8 and 7
        // gives 256, while 8 would give 512 but is held at 300.
        assertEquals(listOf(2L, 2L, 4L, 8L, 256L, 300L, 300L), listOf(-3, 0, 1, 2, 7, 8, 1000).map(Queue::backoffSec))
    }
}
