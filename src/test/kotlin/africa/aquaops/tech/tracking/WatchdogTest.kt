/*
 * Checks that the watchdog alarm restarts the tracking service. After a job goes en route and the
 * alarm is scheduled, the queue of started services is emptied. The one alarm carrying
 * Watchdog.ACTION is then fired, and the test waits for a new start of TrackingService.
 */
package africa.aquaops.tech.tracking

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class)
class WatchdogTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theAlarmBringsTheRecorderBack() = runBlocking {
        Field.jobEnRoute()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Watchdog.schedule(app)
        // Drains the starts made during setup, so any TrackingService start seen later comes from
        // the alarm.
        while (shadowOf(app).nextStartedService != null) Unit
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // single fails the test unless exactly one watchdog alarm is scheduled.
        alarms.fireAlarm(alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == Watchdog.ACTION })

        // The process woke with no service running: the receiver starts it again.
        Field.waitUntil {
            // generateSequence reads started services until none is left, so every queued start is
            // checked, not just the first.
            generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == TrackingService::class.java.name }
        }
    }
}
