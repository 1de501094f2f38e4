/*
 * Checks SyncWorker delivering a note that was added while the server could not be reached. The
 * note waits in the outbox, and the first run returns retry. Once the server is back, the worker
 * is run until it returns success. After that the outbox is empty and the job's timeline holds the
 * note.
 */
package africa.aquaops.tech.sync

import africa.aquaops.tech.Graph
import africa.aquaops.tech.tracking.Field
import africa.aquaops.tech.tracking.FieldApp
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class)
class SyncWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theWorkerSendsANoteWrittenOffline() = runBlocking {
        val job = Field.jobEnRoute()
        FieldApp.server.unreachable = true
        Graph.work.addNote(job, "Gate locked, waiting for the caretaker", "Amaka Obi")
        // With the server unreachable, the run reports retry and the note stays queued.
        assertEquals(ListenableWorker.Result.retry(), TestListenableWorkerBuilder<SyncWorker>(app).build().doWork())

        FieldApp.server.unreachable = false
        // A run that finds another sync under way asks to be retried, as WorkManager then does.
        Field.waitUntil { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() == ListenableWorker.Result.success() }
        // An empty outbox shows the delivered note was removed from the queue.
        assertEquals(0, Graph.db.outbox().count())
        assertTrue(Graph.api.timeline(job).any { it.body == "Gate locked, waiting for the caretaker" })
    }
}
