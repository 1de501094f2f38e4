/*
 * Checks that a note and a reply written on the job's Flow and notes tab reach the server, with
 * the reply linked to the note. After each Send, waitForSent waits until the text shows outside
 * any input and no input still holds it. The final check reads the job's timeline through the API.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.tracking.FieldApp
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class)
class JobNotesTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun writesANoteAndAReply() {
        val job = JobScreen.job("repair", "in_progress")
        JobScreen.show(job)

        rule.waitForText("Flow and notes")
        rule.tap("Flow and notes").performClick()
        rule.field("Write a note").performTextInput("The pump seal is worn")
        rule.tap("Send").performClick()
        rule.waitForSent("The pump seal is worn")

        rule.tap("Reply").performClick()
        rule.field("Your reply").performTextInput("A new seal is on order")
        rule.tap("Send").performClick()
        rule.waitForSent("A new seal is on order")

        rule.until {
            // Keeps only the notes from the timeline; the reply must carry the first note's id in
            // replyTo.
            val notes = runBlocking { Graph.api.timeline(job) }.filter { it.kind == "note" }
            val first = notes.firstOrNull { it.body == "The pump seal is worn" }
            first != null && notes.any { it.body == "A new seal is on order" && it.replyTo == first.id }
        }
    }
}

/** Waits until [text] shows in the flow and the note box is emptied, so the send has ended. */
private fun ComposeTestRule.waitForSent(text: String) = until {
    // A node with the text but no set-text action is the posted note. A node that has both is text
    // still sitting in the input box.
    onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() &&
        onAllNodes(hasText(text) and hasSetTextAction()).fetchSemanticsNodes().isEmpty()
}
