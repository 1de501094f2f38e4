/*
 * Checks how a refusal from the office becomes a PushOutcome.Refused that holds a code, the
 * message shown to the technician and a retry flag. Conflicts.of takes the queued change's type,
 * the reply code and the office's text, plus an optional reason that replaces the code when it is
 * not empty. The expected wording depends on both the reason and the change type.
 */
package africa.aquaops.tech.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class ConflictsTest {
    /**
     * Shorthand for the expected refusal: its code, the message shown, and whether a retry is
     * offered.
     */
    private fun refused(code: String, message: String, retry: Boolean) = PushOutcome.Refused(code, message, retry)

    @Test
    fun theOfficeTextIsUsedUnlessBlank() {
        // Blank office text falls back to fixed wording for that reason.
        assertEquals(refused("job_closed", "Closed by Ada", false), Conflicts.of("job.note", "job_closed", "Closed by Ada"))
        assertEquals(
            refused("job_closed", "This job is closed. Your changes were not applied.", false),
            Conflicts.of("job.note", "job_closed", "   "),
        )
    }

    @Test
    fun theReasonFieldWinsOverTheCodeUnlessEmpty() {
        assertEquals("job_cancelled", Conflicts.of("job.note", "job_closed", "", "job_cancelled").code)
        assertEquals("job_closed", Conflicts.of("job.note", "job_closed", "", "").code)
    }

    @Test
    fun removedOrReassignedJobsAlwaysUseTheFixedWording() {
        // These three reasons always give the same wording and are never retryable, whatever the
        // office says.
        for (r in listOf("job_removed", "job_reassigned", "not_found")) {
            assertEquals(
                refused(r, "This job was reassigned or removed. Your changes were not applied.", false),
                Conflicts.of("job.note", r, "Gone"),
            )
        }
    }

    @Test
    fun theFallbackNamesWhatWasNotApplied() {
        // Each change type names its own noun in the fallback; site.visit, which is not among the
        // named types, is called a change.
        val said = listOf("job.finish", "job.note", "job.part", "reading.record", "job.checklist", "site.visit")
            .map { Conflicts.of(it, "incomplete", "").message }
        assertEquals(
            listOf("move", "note", "part", "reading", "checklist", "change")
                .map { "Something required is missing. Your $it was not applied." },
            said,
        )
    }

    @Test
    fun conflictWordingDependsOnTheType() {
        // A part passes the office's text through and may be retried.
        assertEquals(refused("conflict", "Only 2 left", true), Conflicts.of("job.part", "conflict", "Only 2 left"))
        assertEquals(
            refused("conflict", "This job was changed by someone else. Your part was not applied.", true),
            Conflicts.of("job.part", "conflict", ""),
        )
        // A transition ignores the office's text and cannot be retried.
        assertEquals(
            refused("conflict", "This job was changed by someone else. Your move was not applied.", false),
            Conflicts.of("job.transition", "conflict", "Status moved"),
        )
        // A note conflict passes the office's text through and can be retried, as a part conflict
        // can.
        assertEquals(refused("conflict", "Edited", true), Conflicts.of("job.note", "conflict", "Edited"))
    }

    @Test
    fun retryFlagsOfTheRemainingReasons() {
        // A stock shortage is retryable and has its own wording, and validation_failed is
        // retryable. The invalid code and an unknown code give a non-retryable line naming the
        // change's noun.
        assertEquals(refused("no_stock", "Not enough stock. Your part was not added.", true), Conflicts.of("job.part", "no_stock", ""))
        assertEquals(true, Conflicts.of("job.note", "validation_failed", "").canRetry)
        assertEquals(refused("invalid", "The office did not accept this note.", false), Conflicts.of("job.note", "invalid", ""))
        assertEquals(refused("teapot", "The office did not accept this reading.", false), Conflicts.of("reading.record", "teapot", " "))
    }
}
