/*
 * Checks that the site-position action takes a GPS fix and, once the server asks for confirmation,
 * replaces the position saved for the site. Robolectric shadows grant fine location and enable the
 * GPS provider before the screen opens. The server's role config is then rewritten so technicians
 * hold the permissions the action needs. The test taps the action and waits until the screen is
 * waiting for a fix. It then feeds one simulated fix, confirms the replace dialog and expects the
 * site's position to be credited to a technician.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.tracking.FieldApp
import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class)
class JobSiteHereTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun savesTheSitePositionAfterConfirmingTheReplace() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The permission and provider are set up before the job screen opens, so both are already
        // in place when the action asks for a position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Saving a site position is given to technicians for this test.
        FieldApp.server.setConfig("clearwater", "roles", JsonArray(listOf(JsonObject(mapOf(
            "key" to JsonPrimitive("technician"), "label" to JsonPrimitive("Technician"), "field" to JsonPrimitive(true),
            "permissions" to JsonArray(listOf("jobs:update", "clients:locate").map { JsonPrimitive(it) }),
        )))))
        val job = JobScreen.job("repair", "in_progress")
        JobScreen.show(job)

        // The site's saved position is some 20 km from here, so the server asks first.
        rule.waitForText("We are here: save this location for the site")
        rule.tap("We are here: save this location for the site").performClick()
        rule.waitForText("Getting your location", substring = true)
        // The fix is sent only after "Getting your location" shows, so the request for a position
        // is already running when it arrives. The time is set to now so the fix is current, with
        // an accuracy of 8 m.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 6.6018; longitude = 3.3515; accuracy = 8f; time = System.currentTimeMillis()
        })
        rule.waitForText("Replace the saved location?")
        // The test can finish only through this dialog, so the server must have asked before it
        // saves.
        rule.tap("Yes, replace it").performClick()

        rule.waitForText("Location set by a technician on site", substring = true)
    }
}
