/*
 * Checks RealtimePlan, which turns one live change message and the signed-in user's id into the
 * refetches to run, and merges plans gathered from several messages.
 */
package africa.aquaops.tech.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class RealtimePlanTest {
    private val job = "123e4567-e89b-12d3-a456-426614174000"

    private fun change(topic: String, action: String = "updated", id: String? = null, by: String? = null, jobId: String? = null) =
        LiveMessage.Change(topic, action, id, by, null, jobId = jobId)

    @Test
    fun myOwnChangesAreSkippedExceptSettings() {
        // A jobs change made by the signed-in user brings nothing, yet a settings change made by
        // them still refetches the config.
        assertEquals(emptyList<Refetch>(), RealtimePlan.plan(change("jobs", id = job, by = "me"), "me"))
        assertEquals(listOf(Refetch.Config), RealtimePlan.plan(change("settings", by = "me"), "me"))
        // No author is never "me", even when nobody is signed in.
        assertEquals(listOf(Refetch.Job(job), Refetch.Delta), RealtimePlan.plan(change("jobs", id = job), null))
    }

    @Test
    fun jobChangesRefetchOrForgetAUuidAndAlwaysRunTheDelta() {
        // When id is not a UUID, the jobId is used. The delta always runs after any job refetch or
        // forget.
        assertEquals(listOf(Refetch.Job(job), Refetch.Delta), RealtimePlan.plan(change("jobs", id = "note-1", jobId = job), "me"))
        assertEquals(listOf(Refetch.Forget(job), Refetch.Delta), RealtimePlan.plan(change("jobs", "deleted", id = job), "me"))
        // With no UUID in id or jobId, only the delta runs.
        assertEquals(listOf(Refetch.Delta), RealtimePlan.plan(change("jobs", id = "42"), "me"))
    }

    @Test
    fun otherTopicsMapToTheirRefetchAndUnknownOnesAreIgnored() {
        assertEquals(listOf(Refetch.Announcements), RealtimePlan.plan(change("announcements"), "me"))
        assertEquals(listOf(Refetch.Delta), RealtimePlan.plan(change("clients"), "me"))
        // Topics are matched case-sensitively, so Jobs is unknown and ignored.
        assertEquals(emptyList<Refetch>(), RealtimePlan.plan(change("Jobs"), "me"))
    }

    @Test
    fun mergeDropsRepeatsKeepingFirstSeenOrder() {
        assertEquals(
            listOf(Refetch.Job("a"), Refetch.Delta, Refetch.Config),
            RealtimePlan.merge(listOf(Refetch.Job("a"), Refetch.Delta, Refetch.Job("a"), Refetch.Config, Refetch.Delta)),
        )
    }
}
