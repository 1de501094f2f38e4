/*
 * Checks that switching location services off on the phone becomes a location_services_off track
 * event on the test server. This happens once a job is en route and a first device reading exists.
 * Field.waitUntil polls the server's events and runs the main looper between tries.
 */
package africa.aquaops.tech.tracking

import africa.aquaops.tech.Graph
import android.app.Application
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class)
class DeviceEventsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun turningLocationOffBecomesAnEventOnTheServer() = runBlocking {
        Field.jobEnRoute()
        // The first reading with a session is the one later changes are told against.
        Graph.device.refresh()
        Field.waitUntil { Graph.prefs.lastObservation != null }

        // Only the shadow LocationManager's setting is flipped; nothing in the app is called, so
        // the app has to notice the change itself.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)

        Field.waitUntil {
            FieldApp.server.trackEvents().any { it["type"]?.jsonPrimitive?.content == "location_services_off" }
        }
    }
}
