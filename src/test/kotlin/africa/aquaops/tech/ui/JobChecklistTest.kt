/*
 * Two checks that checklist answers reach the server. The first fills the service checklist on the
 * job screen and saves it. It then polls the server's job until checklistResults hold true, "good"
 * and 0.8. The second calls saveChecklist in a coroutine that is cancelled at once, and expects
 * the save to arrive anyway.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.tracking.Field
import africa.aquaops.tech.tracking.FieldApp
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class)
class JobChecklistTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun fillsAndSavesTheChecklist() {
        val job = JobScreen.job("maintenance", "in_progress")
        JobScreen.show(job)

        rule.waitForText("Service checklist")
        rule.tap("Filter changed *").performClick()
        rule.tap("good").performClick()
        rule.field("Free chlorine (mg/L)").performTextInput("0.8")
        // The unsaved-changes message confirms the inputs were taken in before Save is tapped.
        rule.waitForText("You have unsaved changes.")
        rule.tap("Save").performClick()

        rule.waitForText("All changes saved.")
        rule.until {
            val r = FieldApp.server.job(job)["checklistResults"] as JsonObject
            // The typed text 0.8 must come back as a JSON number, not a string.
            r["filter_changed"] == JsonPrimitive(true) && r["condition"] == JsonPrimitive("good") && r["chlorine"] == JsonPrimitive(0.8)
        }
    }

    @Test
    fun aChecklistSavedAsTheScreenClosesStillReachesTheServer() = runBlocking {
        val job = JobScreen.job("maintenance", "in_progress")
        // The screen's scope is cancelled while the save is under way.
        launch(start = CoroutineStart.UNDISPATCHED) {
            Graph.work.saveChecklist(job, mapOf("condition" to JsonPrimitive("good")), null)
        }.apply { cancel(); join() }
        // as? JsonObject lets checklistResults be missing, or not yet an object, until the save
        // lands.
        Field.waitUntil { (FieldApp.server.job(job)["checklistResults"] as? JsonObject)?.get("condition") == JsonPrimitive("good") }
    }
}
