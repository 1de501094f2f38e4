/*
 * Drives the client-signature flow on a repair job that is in progress. JobScreen.job makes the
 * job and JobScreen.show opens it. The test opens the pad, draws one stroke, prints the name,
 * saves, and then polls the server's signatures for the job before it waits for the screen's
 * "Signed by" line. Robolectric runs with native graphics so the drawn stroke is actually laid out
 * and drawn.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.tracking.FieldApp
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobSignatureTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun takesTheClientsSignatureAndUploadsIt() {
        val job = JobScreen.job("repair", "in_progress")
        JobScreen.show(job)

        rule.waitForText("Get the client's signature")
        rule.tap("Get the client's signature").performClick()
        // The pad sits just above Clear: a stroke across it.
        val clear = rule.onNodeWithText("Clear").fetchSemanticsNode().boundsInRoot
        // The pad carries no text of its own to match, so the swipe is sent to the root that holds
        // Clear, at points measured from Clear's bounds.
        rule.onNode(isRoot() and hasAnyDescendant(hasText("Clear"))).performTouchInput {
            // The stroke runs from 20 px right of Clear's left edge and 120 px above its top, to
            // 200 px right and 60 px above, going down and to the right.
            swipe(Offset(clear.left + 20f, clear.top - 120f), Offset(clear.left + 200f, clear.top - 60f))
        }
        rule.field("Print name on the checklist").performTextInput("Chidi Okafor")
        rule.tap("Save signature").performClick()

        // The check reads the server's record rather than the screen, so the upload itself is
        // proven. Each poll is a blocking API call run inside waitUntil.
        rule.until { runBlocking { Graph.api.signatures(job) }.any { it.signerName == "Chidi Okafor" } }
        rule.waitForText("Signed by Chidi Okafor", substring = true)
    }
}
