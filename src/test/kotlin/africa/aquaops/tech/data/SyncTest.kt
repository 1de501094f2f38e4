package africa.aquaops.tech.data

import africa.aquaops.tech.Graph
import africa.aquaops.tech.tracking.FieldApp
import africa.aquaops.tech.domain.MoveRules
import africa.aquaops.tech.domain.Queue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val server = FieldApp.server

    @Before fun start() = signedOut()

    /** A new job of hers, pulled onto the phone. */
    private suspend fun pulledJob(): String {
        signedIn()
        val id = server.addJob(SITE, "repair", EMAIL, status = "scheduled")
        assertTrue(Graph.repo.sync())
        return id
    }

    /** The job as the phone holds it. */
    private suspend fun held(id: String) = JobIndex.dto(Graph.db.jobs().get(id)!!)

    /** Queues "Start work" on [job] as the job screen does. */
    private suspend fun startWork(job: JobDto) {
        val move = MoveRules.movesFor(Graph.config.value!!.config, "technician", job.status, false).primary.first { it.to == "in_progress" }
        Graph.repo.perform(job, move, null, null, null, null, null)
    }

    private fun serverStatus(id: String) = server.job(id)["status"]?.jsonPrimitive?.content

    @Test
    fun aSyncPullsHerJobsIntoRoom() = runBlocking {
        signedIn()
        assertTrue(Graph.repo.sync())

        val row = Graph.db.jobs().get("50000000-0000-4000-8000-000000000002")
        assertEquals("CW-1002", row?.number)
        assertEquals("Lekki Heights block C", row?.siteName)
        assertNotNull(Graph.db.records().get("site", row!!.siteId!!))
        // Someone else's job and the other company's are not hers here.
        assertNull(Graph.db.jobs().get("50000000-0000-4000-8000-000000000012"))
        assertNull(Graph.db.jobs().get("50000000-0000-4000-8000-000000000101"))
    }

    @Test
    fun aQueuedMoveShowsAtOnceAndIsPushedOnceAndApplied() = runBlocking {
        val id = pulledJob()

        startWork(held(id))
        assertEquals("in_progress", Graph.db.jobs().get(id)?.status)

        assertTrue(Graph.repo.sync())
        assertEquals(0, Graph.db.outbox().count())
        assertEquals("in_progress", serverStatus(id))
        assertEquals("in_progress", Graph.db.jobs().get(id)?.status)
    }

    /** The job's rows in the outbox. */
    private suspend fun rowsOf(id: String) = Graph.db.outbox().observeAll().first().filter { it.jobId == id }

    /** The office gives the job to someone else before her move reaches it. */
    private suspend fun refusedMove(): Pair<String, OutboxRow> {
        val id = pulledJob()
        // Read before the reassignment, which the live socket may pull (and drop) at once.
        val shown = held(id)
        server.assignJob(id, "tunde@clearwater.test")
        startWork(shown)
        assertTrue(Graph.repo.sync())
        return id to rowsOf(id).single()
    }

    @Test
    fun aRefusedMoveShowsAsRefusedAndIsNotSentAgain() = runBlocking {
        val (id, row) = refusedMove()

        assertEquals(Queue.REFUSED, row.state)
        assertEquals("job_reassigned", row.reasonCode)
        assertTrue(Graph.repo.refusedCount.first() >= 1)
        assertTrue(Graph.db.outbox().first(100).isEmpty())
        assertEquals("scheduled", serverStatus(id))
    }

    @Test
    fun aRefusedMoveCanBeRetried() = runBlocking {
        val (id, row) = refusedMove()
        server.assignJob(id, EMAIL)

        Graph.repo.retryRefused(row.id)
        assertTrue(Graph.repo.sync())

        assertEquals(emptyList<OutboxRow>(), rowsOf(id))
        assertEquals("in_progress", serverStatus(id))
    }

    @Test
    fun aRefusedMoveCanBeDismissed() = runBlocking {
        val (id, row) = refusedMove()

        Graph.repo.dismissRefused(row.id)

        assertEquals(emptyList<OutboxRow>(), rowsOf(id))
    }

    @Test
    fun aRefusalWaitingForHerHoldsNoPullBackAndADismissedOneStaysGone() = runBlocking {
        val (_, refused) = refusedMove()
        // Still listed, the refusal does not keep the office's new job off the phone.
        val added = server.addJob(SITE, "repair", EMAIL, status = "scheduled")
        assertTrue(Graph.repo.sync())
        assertNotNull(Graph.db.jobs().get(added))

        // Dismissed, it does not come back with the next refusal.
        Graph.repo.dismissRefused(refused.id)
        // Read before the reassignment, which the live socket may pull (and drop) at once.
        val shown = held(added)
        server.assignJob(added, "tunde@clearwater.test")
        startWork(shown)
        assertTrue(Graph.repo.sync())
        assertNull(Graph.db.outbox().get(refused.id))
        assertEquals(Queue.REFUSED, rowsOf(added).single().state)
    }

    private companion object {
        const val SITE = "40000000-0000-4000-8000-000000000001"
    }
}
