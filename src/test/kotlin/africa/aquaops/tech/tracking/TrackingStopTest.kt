/*
 * Tests how a job's tracking ends. In the first test the server stops tracking a job, and a point
 * for that job is then queued and flushed. The job must end up in the declined set and out of the
 * current jobs, with its stored points gone. The second test checks that a controller built with
 * null config and session flows keeps the declined jobs saved in prefs.
 */
package africa.aquaops.tech.tracking

import africa.aquaops.tech.Graph
import africa.aquaops.tech.domain.Iso
import africa.aquaops.tech.domain.KeptPoint
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class)
class TrackingStopTest {

    @Test
    fun theServersStopEndsThatJobsTracking() = runBlocking {
        val job = Field.jobEnRoute()
        assertTrue(Graph.tracking.current().any { it.id == job })
        FieldApp.server.stopTracking(job)

        val me = Graph.session.value!!.user.id
        Graph.uploader.enqueue(me, listOf(job), KeptPoint(6.45, 3.47, 12, null, null, Iso.format(System.currentTimeMillis())))
        // Sending a point for the stopped job is how the test gets the server's stop back to the
        // phone.
        Graph.uploader.flush(true)

        Field.waitUntil { job in Graph.tracking.declined.value }
        assertTrue(Graph.tracking.current().none { it.id == job })
        assertTrue(Graph.db.points().all(me).none { it.jobId == job })
    }

    @Test
    fun aRestartedControllerKeepsTheDeclinedJobsWhileItsSessionIsUnknown() = runBlocking {
        val job = Field.jobEnRoute()
        Graph.tracking.jobEnded(job)
        Field.waitUntil { job in Graph.prefs.declined }
        // As after a process restart: neither the config nor the session is read back yet.
        TrackingController(Graph.app, Graph.db, Graph.prefs, this, flowOf(null), flowOf(null)).reconcileNow()
        assertTrue(job in Graph.prefs.declined)
    }
}
