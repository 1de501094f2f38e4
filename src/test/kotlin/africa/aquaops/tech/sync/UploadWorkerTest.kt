/*
 * Checks that UploadWorker sends a photo queued in the local uploads table and leaves the table
 * empty. An 8×8 JPEG is written to the cache directory, and an UploadRow pointing at it is
 * inserted for a job synced en route. The worker is then run until it reports success.
 */
package africa.aquaops.tech.sync

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.UploadRow
import africa.aquaops.tech.domain.Iso
import africa.aquaops.tech.tracking.Field
import africa.aquaops.tech.tracking.FieldApp
import android.app.Application
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class)
class UploadWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theWorkerSendsAQueuedPhoto() = runBlocking {
        val job = Field.jobEnRoute()
        val file = File(app.cacheDir, "before.jpg")
        // Writes an actual JPEG, so the path in the row points at a readable image file.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        val now = Iso.format(System.currentTimeMillis())
        // The id "u-1", kind "photo" and category "before" are used as they stand. The path is the
        // file just written, and both timestamps are the same ISO string.
        Graph.db.uploads().insert(UploadRow("u-1", job, "photo", "before", null, file.path, now, null, null, now))

        // A run that finds another send under way asks to be retried, as WorkManager then does.
        Field.waitUntil { TestListenableWorkerBuilder<UploadWorker>(app).build().doWork() == ListenableWorker.Result.success() }
        // An empty table after a successful run is what the test takes as the photo having been
        // sent.
        assertTrue(Graph.db.uploads().all().isEmpty())
    }
}
