/*
 * Drives TrackingService end to end for a job en route. The controller asks for the service, and
 * the test builds and starts it by hand. Simulated GPS fixes are fed until one reaches the test
 * server tagged with the job. The test then checks the trip flag and the LIVE phase. Last, it
 * checks that a much vaguer fix turns the phase WEAK while lastFix keeps the earlier position.
 */
package africa.aquaops.tech.tracking

import africa.aquaops.tech.Graph
import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class)
class TrackingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aJobOnTheWayRecordsFixesThatReachTheServer() = runBlocking {
        val job = Field.jobEnRoute()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        // With a job en route and permission granted, reconcileNow is expected to request
        // TrackingService, which the next line reads back.
        Graph.tracking.reconcileNow()
        val start = shadowOf(app).nextStartedService
        assertEquals(TrackingService::class.java.name, start.component?.className)
        // Robolectric only records the start request, so the service is created and given its
        // start command here to make it actually run.
        Robolectric.buildService(TrackingService::class.java, start).create().startCommand(0, 1)

        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        Field.waitUntil {
            // The fix is simulated again on every poll, so a listener that registers after the
            // first try still receives one.
            lm.simulateLocation(fix(6.45, 3.47, 12f, 0))
            FieldApp.server.trackPoints().any { it["jobId"]?.jsonPrimitive?.content == job }
        }
        assertTrue(Graph.prefs.tripOn)
        assertEquals(Phase.LIVE, Graph.trackingStatus.value.phase)

        // A fix vaguer than the company's limit (250 m) is not recorded: the signal shows as weak.
        lm.simulateLocation(fix(6.46, 3.48, 900f, 60_000))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Phase.WEAK, Graph.trackingStatus.value.phase)
        // lastFix still holds 6.45 from the first fix, so the 900 m fix was not taken as the last
        // fix.
        assertEquals(6.45, Graph.lastFix.value!!.latitude, 0.0)
    }

    /** A GPS fix taken [laterMs] from now. */
    private fun fix(lat: Double, lon: Double, accuracyM: Float, laterMs: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = accuracyM
        // Wall-clock time and elapsed realtime both move by laterMs; for example, 60_000 puts the
        // weak fix a minute after the first.
        time = System.currentTimeMillis() + laterMs
        elapsedRealtimeNanos = (SystemClock.elapsedRealtime() + laterMs) * 1_000_000
    }
}
