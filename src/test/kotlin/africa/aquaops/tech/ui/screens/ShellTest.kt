/*
 * Exercises the signed-in shell and its destinations. Each test opens it with Screens.openShell,
 * moves through the menu by content description and text, and waits on text while waitTill
 * advances the main looper. State is seeded or changed through Graph and the server that FieldApp
 * runs. Many checks read Graph's flows and prefs directly alongside the screen. In the last three
 * tests a job is opened by setting Graph.openRequest, and an overlay and the open task must both
 * stay reachable.
 */
package africa.aquaops.tech.ui.screens

import africa.aquaops.tech.Graph
import africa.aquaops.tech.OpenRequest
import africa.aquaops.tech.data.SyncState
import africa.aquaops.tech.domain.LiveStatus
import africa.aquaops.tech.tracking.Field
import africa.aquaops.tech.tracking.FieldApp
import africa.aquaops.tech.ui.field
import africa.aquaops.tech.ui.tap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The signed-in shell and its destinations, each class alone in its process.

private const val CW_1006 = "50000000-0000-4000-8000-000000000006"
private const val LEKKI = "40000000-0000-4000-8000-000000000002"

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class CompanySwitchTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun switchesToTheOtherCompanyFromTheMenu() {
        Screens.openShell()
        rule.waitFor("Hello, Amaka")
        rule.onNodeWithContentDescription("Menu").press()
        rule.tap("Switch company").press()
        rule.waitFor("Bluewell Boreholes")
        rule.tap("Bluewell Boreholes").press()
        // The switch is judged by the session's tenant slug, with a longer wait, before the
        // greeting is awaited again.
        rule.waitTill(30_000) { Graph.session.value?.tenant?.slug == "bluewell" }
        rule.waitFor("Hello, Amaka")
        // The menu's header names the company in use.
        rule.onNodeWithContentDescription("Menu").press()
        rule.waitFor("Bluewell Boreholes")
        // Only the company in use is named, so no node may still carry the old company's name.
        assertTrue(rule.onAllNodes(hasText("Clearwater Services")).fetchSemanticsNodes().isEmpty())
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class SignOutTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun warnsAboutTheUnsentChangeAndSignsOut() {
        runBlocking {
            Screens.signIn()
            // Offline, and once any sync already running has ended, the note stays on the phone.
            Graph.online.value = false
            Graph.repo.syncState.first { it == SyncState.IDLE }
            // This note is the one unsent change that the sign-out warning counts below, with no
            // positions waiting.
            Graph.work.addNote(CW_1006, "Pump fitted, photo follows", "Amaka Obi")
        }
        Screens.grant()
        Screens.launch()
        rule.waitFor("Hello, Amaka")
        rule.onNodeWithContentDescription("Menu").press()
        rule.tap("Sign out").press()
        rule.waitFor("1 changes and 0 positions are not sent yet")
        rule.tapInDialog("Sign out").press()
        rule.waitFor("Forgot password?")
        assertNull(Graph.session.value)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class OverviewTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun showsUpNextAndATileOpensItsJobs() {
        Screens.openShell()
        rule.waitFor("Up next")
        // The line under the greeting tells of a change still waiting and of the failed sync.
        runBlocking {
            // With the server unreachable, the sync fails and sets lastSyncError. The expected
            // line below is built from that value, after " · ".
            FieldApp.server.unreachable = true
            Graph.work.addNote(CW_1006, "Pump fitted", "Amaka Obi")
            Graph.repo.sync()
        }
        rule.waitFor("1 change waiting to send · ${Graph.repo.lastSyncError.value}")
        // Once the server is back, the overview can load its jobs and show the next one.
        FieldApp.server.unreachable = false
        rule.waitFor("CW-1006")
        rule.tap("To do").press()
        rule.waitFor("Filters are on")
        rule.waitFor("CW-1009")
        // The To do tile leaves its filter in prefs as JSON, and the check looks for the BOOKED
        // stage in that string.
        assertTrue(Graph.prefs.filterJson!!.contains("\"stage\":\"BOOKED\""))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class JobsListTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun tabsSearchAndFilterNarrowTheList() {
        val vm = Screens.viewModel(Screens.openShell())
        rule.waitFor("Hello, Amaka")
        rule.onNodeWithContentDescription("Menu").press()
        rule.tap("Tasks").press()
        rule.waitFor("Search jobs")
        rule.tap("Completed").press()
        rule.waitFor("CW-1008")

        // "valve" matches nothing under Completed but does match CW-1004 under All, so the search
        // carries over when the tab changes.
        rule.field("Search jobs").performTextInput("valve")
        rule.waitFor("No job matches")
        rule.tap("All").press()
        rule.waitFor("CW-1004")

        rule.onNodeWithContentDescription("Clear search").press()
        // The wait lets the cleared search reach the view model's filter before Filters opens, so
        // only Urgent narrows the list.
        rule.waitTill { vm.filter.value.search.isEmpty() }
        rule.tap("Filters").press()
        rule.waitFor("Filter jobs")
        rule.tapOnly("Urgent").press()
        rule.tap("Show jobs").press()
        rule.waitFor("Filters are on")
        rule.waitFor("CW-1002")
        // Urgent must leave CW-1009 out, and the check waits for no node to mention it.
        rule.waitTill(5_000) { rule.onAllNodes(hasText("CW-1009", substring = true)).fetchSemanticsNodes().isEmpty() }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class JobsPagingTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun scrollingLoadsThePagesPastTheFirst() {
        // 80 jobs four a day: more than the first load's 60 rows, with a day header each 4 jobs.
        repeat(80) { FieldApp.server.addJob(LEKKI, "repair", Field.EMAIL, scheduledAt = "2027-01-%02dT09:00:00.000Z".format(1 + it / 4)) }
        Screens.openShell()
        rule.waitFor("Hello, Amaka")
        rule.onNodeWithContentDescription("Menu").press()
        rule.tap("Tasks").press()
        rule.tap("Upcoming").press()
        rule.waitFor("CW-1009")
        // The node must be able to scroll to a child and have a vertical range, which picks the
        // job list rather than a horizontal tab row.
        val list = rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        // performScrollToNode fails if the node never appears, so reaching these nodes proves that
        // the pages after the first one loaded.
        list.performScrollToNode(hasText("CL-2093", substring = true))
        list.performScrollToNode(hasText("20 JAN 2027"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class LiveChangeTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun aJobTheOfficeAddsReachesTheOpenListOverTheSocket() {
        Screens.openShell()
        rule.waitFor("Hello, Amaka")
        rule.onNodeWithContentDescription("Menu").press()
        rule.tap("Tasks").press()
        rule.waitFor("Search jobs")
        rule.tap("All").press()
        // The job is added only once the socket is live, so it can reach the open list only
        // through a live change.
        rule.waitTill { Graph.realtime.state.value == LiveStatus.LIVE }
        FieldApp.server.addJob("40000000-0000-4000-8000-000000000002", "repair", Field.EMAIL)
        // This is a prefix match, since the number the server gives the new job is not fixed here.
        rule.waitFor("CL-20")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class InboxTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun marksAllReadAndOpensTheJobOfANotification() {
        Screens.openShell()
        rule.waitFor("Hello, Amaka")
        rule.onNodeWithContentDescription("Inbox").press()
        rule.waitFor("CW-1006 was sent back")
        rule.tap("Mark all read").press()
        // The unread count in Graph.notifications dropping to 0 proves that Mark all read reached
        // the store.
        rule.waitTill(15_000) { Graph.notifications.unread.value == 0 }
        rule.tap("CW-1006 was sent back").press()
        // The notification's row opens its job, which shows its number and service type.
        rule.waitFor("CW-1006 · INSTALLATION")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class SettingsThemeTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun darkIsAppliedAndKept() {
        Screens.openShell()
        rule.waitFor("Hello, Amaka")
        rule.onNodeWithContentDescription("Menu").press()
        rule.tap("Settings").press()
        rule.waitFor("Appearance")
        rule.tap("Dark").press()
        rule.waitFor("Always dark.")
        // Both the live theme flow and the stored pref must hold "dark": the first applies the
        // choice now and the second keeps it.
        assertEquals("dark", Graph.themeMode.value)
        assertEquals("dark", Graph.prefs.themeMode)
    }
}

// An open task with the outbox, the chooser or a request over it: what the agent asked for shows.

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class OutboxOverTaskBackTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun backClosesTheOutboxAndTheTaskIsStillThere() {
        val scenario = Screens.openShell()
        rule.waitFor("Hello, Amaka")
        // The job opens without any tap, as if it had been asked for from outside the shell.
        Graph.openRequest.value = OpenRequest(jobId = CW_1006)
        rule.waitFor("CW-1006 · INSTALLATION")
        rule.onNodeWithContentDescription("Menu").press()
        rule.tap("Waiting to sync").press()
        rule.waitFor("Everything is sent.")
        // Back has to close only the outbox, and the task must show again once the outbox text is
        // gone.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitTill(5_000) { rule.onAllNodes(hasText("Everything is sent.")).fetchSemanticsNodes().isEmpty() }
        rule.waitFor("CW-1006 · INSTALLATION")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class SwitchCompanyOverTaskTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun theChooserShowsOverAnOpenTask() {
        Screens.openShell()
        rule.waitFor("Hello, Amaka")
        Graph.openRequest.value = OpenRequest(jobId = CW_1006)
        rule.waitFor("CW-1006 · INSTALLATION")
        rule.onNodeWithContentDescription("Menu").press()
        rule.tap("Switch company").press()
        rule.waitFor("Bluewell Boreholes")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class RequestOverOutboxTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun aTaskAskedForWhileTheOutboxShowsIsShown() {
        Screens.openShell()
        rule.waitFor("Hello, Amaka")
        rule.onNodeWithContentDescription("Menu").press()
        rule.tap("Waiting to sync").press()
        rule.waitFor("Everything is sent.")
        // The request arrives while the outbox is showing, and the task must still come into view.
        Graph.openRequest.value = OpenRequest(jobId = CW_1006)
        rule.waitFor("CW-1006 · INSTALLATION")
    }
}
