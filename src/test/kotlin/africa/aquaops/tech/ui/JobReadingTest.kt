/*
 * Checks recording a turbidity reading on a seeded job that has an asset. The parameter is picked
 * from the measure menu and 0.5 is entered, after which the rating text must show. The reading
 * must then appear in the job's list and on the server with parameter turbidity and value 0.5.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.tracking.FieldApp
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class)
class JobReadingTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun recordsAReading() {
        // The seed's quarterly service has an asset, which readings need.
        val job = "50000000-0000-4000-8000-000000000001"
        JobScreen.signIn()
        JobScreen.show(job)

        rule.waitForText("What did you measure?")
        // The menu is scrolled into view first, then opened with a touch click on its text.
        rule.onNodeWithText("What did you measure?").performScrollTo().performTouchInput { click() }
        rule.tap("Turbidity (NTU)").performClick()
        rule.field("Turbidity (NTU)").performTextInput("0.5")
        // substring = true matches the rating line even when more text surrounds it.
        rule.waitForText("Excellent · Ideal 0 to 1 NTU", substring = true)
        rule.tap("Add reading").performClick()

        rule.waitForText("Turbidity: 0.5 NTU")
        rule.until { runBlocking { Graph.api.jobFull(job) }.readings.any { it.parameter == "turbidity" && it.value == 0.5 } }
    }
}
