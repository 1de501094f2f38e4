package africa.aquaops.tech.ui.screens

import africa.aquaops.tech.Graph
import africa.aquaops.tech.MainActivity
import africa.aquaops.tech.tracking.Field
import africa.aquaops.tech.tracking.FieldApp
import africa.aquaops.tech.ui.AppViewModel
import africa.aquaops.tech.ui.field
import africa.aquaops.tech.ui.tap
import android.Manifest
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** A phone-sized screen, so a screen's first items fit without scrolling. */
const val PHONE = "w411dp-h891dp"

/** The app as a technician opens it, against the stand-in server (see [FieldApp]). */
object Screens {
    /** Grants what the permission gate asks for, so the app opens past it. */
    fun grant() {
        shadowOf(ApplicationProvider.getApplicationContext<FieldApp>()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        )
        Graph.device.refresh()
    }

    /**
     * Signs [email] in to Clearwater, syncs, and reads the announcement that must be acknowledged;
     * the battery guide counts as seen.
     */
    suspend fun signIn(email: String = Field.EMAIL, password: String = "Field-pass-1", acknowledge: Boolean = true) {
        Graph.prefs.batteryGuideShown = true
        Field.signIn(email, password)
        Graph.repo.sync()
        Graph.announcements.refresh()
        if (acknowledge) Graph.announcements.queue.value.filter { it.requireAcknowledge }.forEach { Graph.announcements.acknowledge(it.id) }
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Signs in as [signIn] does, acknowledging the announcement, and opens the app on its shell. */
    fun openShell(): ActivityScenario<MainActivity> {
        runBlocking { signIn() }
        grant()
        return launch()
    }

    /** The view model the open screens share. */
    fun viewModel(scenario: ActivityScenario<MainActivity>): AppViewModel {
        lateinit var vm: AppViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm
    }

    /** Signs in as [signIn] does and opens the app on the profile, as a notification would. */
    fun openProfile(email: String = Field.EMAIL, password: String = "Field-pass-1"): ActivityScenario<MainActivity> {
        runBlocking { signIn(email, password) }
        grant()
        val app = ApplicationProvider.getApplicationContext<FieldApp>()
        return ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_PROFILE, true))
    }
}

/**
 * Waits until [text] shows somewhere on the screen. The main looper's clock is moved on meanwhile,
 * so the app's delayed work (debounces, timers) runs.
 */
fun ComposeTestRule.waitFor(text: String, ms: Long = 15_000) =
    waitTill(ms) { onAllNodesWithText(text, substring = true, ignoreCase = true).fetchSemanticsNodes().isNotEmpty() }

/** Waits until [done], moving the main looper's clock on meanwhile as [waitFor] does. */
fun ComposeTestRule.waitTill(ms: Long = 15_000, done: () -> Boolean) = try {
    waitUntil(ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()
    }
} catch (e: Throwable) {
    // What the screen showed instead, for the report.
    onAllNodes(isRoot()).apply { for (i in 0 until fetchSemanticsNodes().size) println(get(i).printToString()) }
    throw e
}

/** Types [email] and [password] into the sign-in form and sends it. */
fun ComposeTestRule.signInWith(email: String, password: String) {
    field("Email").performTextInput(email)
    field("Password").performTextInput(password)
    tap("Sign in").press()
}

/** The tappable that reads [text] inside the open dialog. */
fun ComposeTestRule.tapInDialog(text: String): SemanticsNodeInteraction =
    onNode(hasClickAction() and hasText(text) and hasAnyAncestor(isDialog()))

/** The tappable whose whole text is [text] (a chip or button, not a card that mentions it). */
fun ComposeTestRule.tapOnly(text: String): SemanticsNodeInteraction = onNode(
    hasClickAction() and SemanticsMatcher("text is just '$text'") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == listOf(text)
    },
)

/** Scrolls the node into view where it sits in a scrolling column, then clicks it. */
fun SemanticsNodeInteraction.press() {
    runCatching { performScrollTo() }
    performClick()
}
