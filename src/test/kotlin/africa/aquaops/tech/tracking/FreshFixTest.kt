/*
 * Checks FreshFix.best on a bare Application. Through its callback it reports each fix that
 * improves on the best so far, and it returns once one is accurate enough. GPS fixes of 120 m, 300
 * m and 30 m are fed in that order. The 300 m fix is worse than 120 m, so it is not reported, and
 * the 30 m fix ends the wait.
 */
package africa.aquaops.tech.tracking

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FreshFixTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun keepsTheBestFixAndStopsOnceOneIsExactEnough() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val seen = mutableListOf<Double?>()
        val found = async { FreshFix(app).best { seen += it } }
        // Lets the async block start and register for updates before the first fix is simulated.
        yield()

        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // 120 m, then a worse 300 m, then 30 m: within the 50 m the site needs.
        for ((i, accuracyM) in listOf(120f, 300f, 30f).withIndex()) {
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 6.45; longitude = 3.47; accuracy = accuracyM
                // Elapsed realtime advances 2 s per fix (0, 2000 and 4000 ms ahead), so the fixes
                // arrive in time order.
                elapsedRealtimeNanos = (SystemClock.elapsedRealtime() + i * 2_000L) * 1_000_000
            })
            // Runs the main looper so each location callback is delivered before the next fix is
            // simulated.
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertEquals(30.0, found.await()!!.accuracyM!!, 0.0)
        // seen holds only the improvements: 120 and then 30, with 300 skipped.
        assertEquals(listOf<Double?>(120.0, 30.0), seen)
    }
}
