/*
 * Two tests of job photos. The first picks a JPEG through the gallery option and answers the
 * picker's intent with that file. It then waits for the after-work count to reach 1 of 1, the file
 * to show on the server and the upload queue to empty. The second uses a separate local server
 * that answers 401. It checks that Graph.client.bytes sends no Authorization header there, returns
 * null and leaves the stored tokens unchanged.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.tracking.FieldApp
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class)
class JobPhotoTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun addsAPhotoFromTheGalleryAndUploadsIt() {
        val job = JobScreen.job("maintenance", "in_progress")
        val activity = JobScreen.show(job)
        val picture = File(activity.cacheDir, "pump.jpg")
        // A 64×48 JPEG written where the activity can read it, so the picked photo is a real image
        // file.
        picture.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }

        // "After work" is the category the service asks for, so it comes first.
        rule.waitForText("0 of 1")
        // onFirst takes the first Add a photo button, which sits under the after-work category.
        rule.onAllNodes(hasText("Add a photo") and hasClickAction()).onFirst().performScrollTo().performClick()
        rule.tap("Choose from gallery").performClick()
        // The picker's request is read back from the shadow activity and answered by hand with the
        // file's URI.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))

        rule.waitForText("1 of 1")
        rule.until { runBlocking { Graph.api.files(job) }.any { it.category == "after" } }
        // The job's upload rows are gone once the file is sent, so the queue for this job ends
        // empty.
        rule.until { runBlocking { Graph.db.uploads().ofJob(job) }.isEmpty() }
    }

    @Test
    fun aPhotoLinkOnAnotherHostGetsNoBearerAndItsRefusalRefreshesNothing() = runBlocking {
        JobScreen.job("repair", "scheduled")
        val tokens = Graph.secure.tokens()
        // One 401 answer is queued, and port 0 lets the system pick a free port.
        val elsewhere = MockWebServer().apply { enqueue(MockResponse().setResponseCode(401)); start(InetAddress.getByName("127.0.0.1"), 0) }
        // A media link on another host, as server data may carry; the viewer fetches it this way.
        assertNull(Graph.client.bytes("http://localhost:${elsewhere.port}/photo.jpg"))
        // Exactly one request arrived, so the 401 led to no retry.
        assertEquals(1, elsewhere.requestCount)
        assertNull(elsewhere.takeRequest().getHeader("Authorization"))
        // Equal tokens show that the refusal did not trigger a token refresh.
        assertEquals(tokens, Graph.secure.tokens())
        elsewhere.shutdown()
    }
}
