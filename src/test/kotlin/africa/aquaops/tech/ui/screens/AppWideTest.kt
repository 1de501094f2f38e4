/*
 * Each test builds its state through Graph and the server that FieldApp runs, opens MainActivity
 * through the Screens helpers and waits on visible text. Between steps the test changes the
 * server's policy or data, and calls Graph.updates.check directly so the app reads the change.
 * Results are checked on screen and, where a screen cannot show them, in the local outbox table,
 * the server's receipts or the device gate.
 */
package africa.aquaops.tech.ui.screens

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.JobIndex
import africa.aquaops.tech.domain.MoveRules
import africa.aquaops.tech.tracking.FieldApp
import africa.aquaops.tech.ui.tap
import android.Manifest
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// What lies over or before the screens: the outbox, update policy, announcements and the
// permission gate. Each class alone in its process.

private const val CW_1001 = "50000000-0000-4000-8000-000000000001"

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class OutboxTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun aRefusedChangeIsShownByThePillAndDismissed() {
        // All of this runs before launch, so the outbox already holds the refused change when the
        // shell first draws.
        runBlocking {
            Screens.signIn()
            // The office finishes the job while the phone still has it scheduled; the trip the
            // technician then starts is refused.
            // Read before the office's change, which the live socket may pull at once.
            val job = JobIndex.dto(Graph.db.jobs().get(CW_1001)!!)
            FieldApp.server.changeJob(CW_1001, status = "completed")
            val cfg = Graph.config.value!!.config
            // The move is the first primary move the technician role has for the job's local
            // status. The server already holds the job as completed, so performing the move and
            // syncing leaves one refused entry.
            val move = MoveRules.movesFor(cfg, "technician", job.status, MoveRules.hasFlow(cfg, job.serviceType)).primary.first()
            Graph.repo.perform(job, move, null, null, null, null, null)
            Graph.repo.sync()
        }
        Screens.grant()
        Screens.launch()
        rule.waitFor("Hello, Amaka")
        // The sync pill tells of it and opens the outbox.
        rule.tap("1 change not applied").press()
        rule.waitFor("Not applied")
        // The job's number comes in last and moves the row's buttons down; tap once it shows.
        rule.waitFor("CW-1001")
        // tapOnly needs the whole text to be Dismiss, so a row or card that only mentions the word
        // is not matched.
        rule.tapOnly("Dismiss").press()
        rule.waitFor("Everything is sent.")
        // Dismissing must remove the entry from the local outbox table, not just hide it from the
        // list.
        assertEquals(0, runBlocking { Graph.db.outbox().count() })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class UpdateWallTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun aRequiredUpdateThenMaintenanceHoldTheAppUntilTheServiceIsBack() {
        Screens.openShell()
        rule.waitFor("Hello, Amaka")
        FieldApp.server.setAppPolicy("update_required", minVersion = "9.0.0")
        // check(true) is called right after each policy change, so the app takes up the new policy
        // within the test.
        runBlocking { Graph.updates.check(true) }
        rule.waitFor("Please update the app")
        rule.waitFor("9.0.0")

        FieldApp.server.setAppPolicy("maintenance", message = "Back after the upgrade.")
        runBlocking { Graph.updates.check(true) }
        rule.waitFor("We are doing maintenance")
        // Maintenance is lifted before Try again is tapped, so the retry finds the policy ok and
        // the shell comes back.
        FieldApp.server.setAppPolicy("ok")
        rule.tap("Try again").press()
        rule.waitFor("Hello, Amaka")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class SoftUpdateTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun laterPutsTheOfferAway() {
        Screens.openShell()
        rule.waitFor("Hello, Amaka")
        FieldApp.server.setAppPolicy("update_available", recommendedVersion = "9.1.0")
        runBlocking { Graph.updates.check(true) }
        rule.waitFor("A new version is ready")
        // Later is matched only inside the node described by the offer's title, so a Later
        // elsewhere on screen cannot be picked.
        rule.onNode(hasClickAction() and hasText("Later") and hasAnyAncestor(hasContentDescription("A new version is ready"))).press()
        rule.waitTill(5_000) { rule.onAllNodes(hasText("A new version is ready")).fetchSemanticsNodes().isEmpty() }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class AnnouncementsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun theRequiredOneIsAcknowledgedAndTheBannerDismissed() {
        // With acknowledge = false, the required announcement stays unread, so the app shows it
        // after launch.
        runBlocking { Screens.signIn(acknowledge = false) }
        Screens.grant()
        Screens.launch()
        rule.waitFor("I have read this")
        rule.tap("I have read this").press()
        // The test waits on the server's receipts for this announcement and user, which proves the
        // acknowledgement was sent before the screen is checked.
        rule.waitTill(15_000) {
            FieldApp.server.receipts("a0000000-0000-4000-8000-000000000002", "amaka@clearwater.test").isNotEmpty()
        }
        rule.waitTill { rule.onAllNodes(hasText("I have read this")).fetchSemanticsNodes().isEmpty() }
        // The required prompt is gone, but the announcement's banner is still shown. Close
        // dismisses it, and the wait below checks that its text has left the screen.
        rule.onNodeWithContentDescription("Close").press()
        rule.waitTill(5_000) { rule.onAllNodes(hasText("New safety boots")).fetchSemanticsNodes().isEmpty() }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class PermissionGateTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun eachGrantMovesTheGateOnUntilSignInShows() {
        val app = shadowOf(ApplicationProvider.getApplicationContext<FieldApp>())
        val scenario = Screens.launch()
        // Each step: the technician answers the system prompt, and the app comes back to the front.
        fun answer(button: String, vararg grant: String) {
            app.grantPermissions(*grant)
            rule.tapOnly(button).press()
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
        }
        rule.waitFor("Let the app use your location.")
        answer("Allow location", Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        rule.waitFor("Choose \"Allow all the time\".")
        answer("Allow all the time", Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        rule.waitFor("Needed to run in the background.")
        answer("Allow notifications", Manifest.permission.POST_NOTIFICATIONS)
        // This is text from the sign-in screen: with no session, getting past the gate lands
        // there. The gate's open flag then confirms it.
        rule.waitFor("Forgot password?")
        assertTrue(Graph.device.gate.value.open)
    }
}
