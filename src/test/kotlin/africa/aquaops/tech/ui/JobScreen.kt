package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.tracking.Field
import africa.aquaops.tech.tracking.FieldApp
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The job screen's tests: the seed's technician with a job of hers, its screen shown alone. */
object JobScreen {
    /** Lekki Heights block C: a site with a saved position. */
    const val LEKKI = "40000000-0000-4000-8000-000000000002"

    /** Signs her in and syncs the phone. */
    fun signIn() = runBlocking {
        Field.signIn()
        Graph.repo.sync()
    }

    /** A new job of hers at [site]; "in_progress" is reached through the start of work. Returns its id. */
    fun job(serviceType: String, status: String, site: String = LEKKI): String = runBlocking {
        signIn()
        val id = FieldApp.server.addJob(site, serviceType, Field.EMAIL, status = if (status == "in_progress") "scheduled" else status)
        if (status == "in_progress") FieldApp.server.changeJob(id, status = status)
        Graph.repo.sync()
        id
    }

    /** Shows the screen of [jobId] in a bare activity, under the app's theme. */
    fun show(jobId: String): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also {
            it.setContent { AquaTheme { JobDetailScreen(AppViewModel(), jobId) {} } }
        }
}

/** Waits up to 20 s for [done]; on a timeout prints the last toast and what is on screen. */
fun ComposeTestRule.until(done: () -> Boolean) = try {
    // Work posted to the main thread (view model coroutines, Room's resumes) runs in between.
    waitUntil(20_000) {
        try {
            shadowOf(Looper.getMainLooper()).idle(); done()
        } catch (e: IllegalArgumentException) {
            // Compose found a layout pass already under way (seen once on CI just after a dialog
            // closed; under the test rule, effects resume on Room's threads): try the next round.
            if (e.message?.contains("during measure layout") != true) throw e
            false
        }
    }
} catch (e: Throwable) {
    println("toast: ${Toasts.current.value}")
    val roots = onAllNodes(isRoot())
    println((0 until roots.fetchSemanticsNodes().size).joinToString("\n") { roots[it].printToString(Int.MAX_VALUE) })
    throw e
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    until { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** The one node matching [m], once it is shown. */
fun ComposeTestRule.shown(m: SemanticsMatcher): SemanticsNodeInteraction {
    until { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    return onNode(m)
}

/** The button (or other tappable) showing [text], scrolled into view where it can be. */
fun ComposeTestRule.tap(text: String) = shown(hasText(text) and hasClickAction()).also { n -> runCatching { n.performScrollTo() } }

/** The text field labelled [label]. */
fun ComposeTestRule.field(label: String) = shown(hasText(label) and hasSetTextAction())

/** Waits until no dialog is up, so the next tap does not land while one is still closing. */
fun ComposeTestRule.noDialog() = until { onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
