/*
 * Exercises the parts section of a repair job in progress. Two of a stock filter are added, then a
 * free-text part, and both must appear on the server through the API. The test then checks the
 * van's stock figure on the server. Last, it removes one part with a reason and waits until
 * exactly one part carries removedAt.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.tracking.FieldApp
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class)
class JobPartsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun addsPartsAndTakesOneOff() {
        val job = JobScreen.job("repair", "in_progress")
        JobScreen.show(job)

        // Two filters from her van.
        rule.waitForText("Add a part")
        rule.tap("Add a part").performClick()
        rule.waitForText("Sediment filter 10in")
        rule.tap("Sediment filter 10in").performClick()
        // performTextReplacement overwrites whatever the Quantity field already holds.
        rule.field("Quantity").performTextReplacement("2")
        rule.tap("Save").performClick()
        // The list line joins quantity, unit and name, as in 2 each · Sediment filter 10in.
        rule.waitForText("2 each · Sediment filter 10in")
        rule.noDialog()

        // Something that is not in the stock list.
        rule.tap("Add a part").performClick()
        rule.tap("Not in the list").performClick()
        rule.field("Description").performTextInput("Hose clamp")
        rule.tap("Save").performClick()
        // With no quantity entered, the typed-in part shows as 1 each.
        rule.waitForText("1 each · Hose clamp")
        rule.noDialog()

        // Two parts on the server: one from stock and one typed in.
        rule.until { runBlocking { Graph.api.parts(job) }.size == 2 }
        // The van had 4 filters.
        assertEquals(2000L, FieldApp.server.stockMilli("60000000-0000-4000-8000-000000000001", "70000000-0000-4000-8000-000000000001"))

        // One comes off again, with a reason.
        rule.onAllNodes(hasText("Remove") and hasClickAction()).onFirst().performClick()
        rule.field("Reason").performTextInput("Not needed after all")
        rule.tap("Confirm").performClick()
        rule.until { runBlocking { Graph.api.parts(job) }.count { it.removedAt != null } == 1 }
    }
}
