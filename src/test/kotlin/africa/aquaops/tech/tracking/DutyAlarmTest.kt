/*
 * Two tests of how tracking follows the company's duty window. The first sets a window that opens
 * only tomorrow. It checks that an alarm for DutyAlarmReceiver is set at exactly that opening. The
 * second changes the window on the server once the realtime link is live. It waits for the new
 * start time to show in Graph.tracking.duty.
 */
package africa.aquaops.tech.tracking

import africa.aquaops.tech.Graph
import africa.aquaops.tech.domain.LiveStatus
import android.Manifest
import android.app.AlarmManager
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class)
class DutyAlarmTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun outsideTheDutyWindowTheAlarmWaitsForItsNextOpening() = runBlocking {
        // Bluewell's duty runs 08:00 to 17:00 Lagos time, tomorrow only.
        val lagos = ZoneId.of("Africa/Lagos")
        // Tomorrow is taken in Lagos time rather than the JVM's zone, so the day name and the
        // 08:00 opening match the window the server is given.
        val tomorrow = LocalDate.now(lagos).plusDays(1)
        FieldApp.server.setConfig("bluewell", "tracking", buildJsonObject {
            putJsonArray("activeStatuses") { add(JsonPrimitive("en_route")) }
            put("alwaysOn", true)
            // The day goes in as its English short name in lower case, so only tomorrow falls
            // inside the window.
            putJsonArray("windowDays") { add(JsonPrimitive(tomorrow.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH).lowercase())) }
            put("windowFrom", "08:00")
            put("windowTo", "17:00")
        })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Field.signIn(company = "bluewell")
        // Reads the policy again now that the config is set and the user is signed in.
        Graph.tracking.refreshPolicy()

        // The expected trigger is 08:00 tomorrow in Lagos as epoch milliseconds; the alarm has to
        // match it to the millisecond.
        val opens = tomorrow.atTime(LocalTime.of(8, 0)).atZone(lagos).toInstant().toEpochMilli()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        Field.waitUntil {
            alarms.scheduledAlarms.any {
                // An alarm counts only if its PendingIntent targets DutyAlarmReceiver and it fires
                // at the opening time.
                shadowOf(it.operation).savedIntent.component?.className == DutyAlarmReceiver::class.java.name && it.triggerAtMs == opens
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class)
class DutyWindowChangeTest {
    @Test
    fun theOfficesNewDutyWindowReachesThePhoneOverTheSocket() = runBlocking {
        Field.signIn(company = "bluewell")
        // As the app's start does.
        Graph.tracking.refreshPolicy()
        // The config is changed only after the realtime link is LIVE, so the change can reach the
        // phone through that link.
        Field.waitUntil { Graph.realtime.state.value == LiveStatus.LIVE }
        FieldApp.server.setConfig("bluewell", "tracking", buildJsonObject {
            put("alwaysOn", true)
            put("windowFrom", "05:30")
            put("windowTo", "06:30")
        })
        // The new start time showing in duty is the sign that the pushed config was applied.
        Field.waitUntil { Graph.tracking.duty.value?.from == "05:30" }
    }
}
