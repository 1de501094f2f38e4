/*
 * Checks TrackingFlushWorker sending stored track points. One point for an en-route job, stamped
 * now and carrying the signed-in user's id, goes straight into the local points table. The worker
 * is run until it returns success. Afterwards the table is empty and the server holds a point for
 * that job.
 */
package africa.aquaops.tech.sync

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.TrackPointRow
import africa.aquaops.tech.domain.Iso
import africa.aquaops.tech.tracking.Field
import africa.aquaops.tech.tracking.FieldApp
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class)
class TrackingFlushWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theWorkerSendsTheQueuedPositions() = runBlocking {
        val job = Field.jobEnRoute()
        // This needs a signed-in session at this point; the !! throws if there is none.
        val me = Graph.session.value!!.user.id
        Graph.db.points().insertAll(listOf(
            TrackPointRow(job, Iso.format(System.currentTimeMillis()), me, 6.45, 3.47, 12, null, null, false, "gps"),
        ))

        // A run that finds another send under way asks to be retried, as WorkManager then does.
        Field.waitUntil { TestListenableWorkerBuilder<TrackingFlushWorker>(app).build().doWork() == ListenableWorker.Result.success() }
        assertEquals(0, Graph.db.points().count())
        // The point is matched by the jobId field of what the server received.
        assertTrue(FieldApp.server.trackPoints().any { it["jobId"]?.jsonPrimitive?.content == job })
    }
}
