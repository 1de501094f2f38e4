package africa.aquaops.tech.ui

import africa.aquaops.tech.tracking.FieldApp
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class)
class JobMovesTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun server(job: String, key: String) = (FieldApp.server.job(job)[key] as? JsonPrimitive)?.content

    @Test
    fun movesAJobThroughItsStatuses() {
        val job = JobScreen.job("maintenance", "scheduled")
        JobScreen.show(job)

        // A reschedule is asked for, with a reason.
        rule.waitForText("Start trip")
        rule.tap("More").performClick()
        rule.tap("Ask to reschedule").performClick()
        rule.tap("Bad weather").performClick()
        rule.tap("Ask to reschedule").performClick()
        rule.until { FieldApp.server.job(job)["pendingRequest"] is JsonObject }
        FieldApp.server.decideRequest(job, approve = true)
        rule.noDialog()

        rule.tap("Start trip").performClick()
        rule.until { server(job, "status") == "en_route" }

        // Away from the site (no location here), the arrival is confirmed anyway.
        rule.tap("I have arrived").performClick()
        rule.tap("Arrived anyway").performClick()
        rule.until { server(job, "status") == "in_progress" }
        rule.noDialog()

        // Leaving the site takes a reason and, here, a time to be back.
        rule.tap("More").performClick()
        rule.tap("Leave the site").performClick()
        rule.tap("Parts needed").performClick()
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.tap("Leave the site").performClick()
        rule.until { server(job, "status") == "paused" && server(job, "returnAt") != null }
        rule.noDialog()

        // Back at work: the site is checked again.
        rule.tap("More").performClick()
        rule.tap("Start work").performClick()
        rule.tap("Arrived anyway").performClick()
        rule.until { server(job, "status") == "in_progress" }
        rule.noDialog()

        // Nothing of the checklist is done, so completing lists what is left.
        rule.tap("Complete job").performClick()
        rule.waitForText("Not ready yet")
        rule.waitForText("• Tick \"Filter changed\"")
        rule.waitForText("• Add 1 more photo under \"After work\"")
    }
}
