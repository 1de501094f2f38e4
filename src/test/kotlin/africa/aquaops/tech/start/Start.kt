package africa.aquaops.tech.start

import africa.aquaops.tech.Graph
import africa.aquaops.tech.MainActivity
import africa.aquaops.tech.data.Repo
import africa.aquaops.tech.tracking.FieldApp
import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the app in its host (Robolectric, which creates AquaApp and MainActivity), with its API
 * setting pointed at the stand-in server on this machine (FieldApp). Prints the screen's text and
 * saves target/start.png.
 *
 *     mvn -B -ntp test -Dtest=Start                       the sign-in screen
 *     -Dstart.signin=EMAIL:PASSWORD[:COMPANY]             signs in (and syncs) first
 *     -Dstart.extras=open_job=ID,open_inbox=true,...      MainActivity's launch extras or a push payload
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FieldApp::class, qualifiers = "w411dp-h891dp")
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        // The phone's owner has let the app use location and notifications, as the gate asks.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        )
        System.getProperty("start.signin")?.takeIf { it.isNotBlank() }?.split(":")?.let { (email, password) ->
            val company = System.getProperty("start.signin")!!.split(":").getOrNull(2)
            runBlocking {
                val entry = Graph.repo.signIn(email, password)
                if (entry is Repo.Entry.Choose) {
                    Graph.repo.chooseCompany(entry.companies.firstOrNull { it.slug == company } ?: entry.companies.first())
                }
                Graph.repo.sync()
            }
        }
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("start.extras").orEmpty().split(",").filter { "=" in it }.forEach {
            val (k, v) = it.split("=", limit = 2)
            if (v == "true" || v == "false") intent.putExtra(k, v.toBoolean()) else intent.putExtra(k, v)
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // Lets the screen load what it fetches, then draws it.
            val until = System.currentTimeMillis() + 5_000
            while (System.currentTimeMillis() < until) { rule.waitForIdle(); Thread.sleep(200) }
            fun texts(n: SemanticsNode): List<String> =
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
            val shown = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)
            println("== the screen ==\n" + shown.joinToString("\n"))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bmp))
                File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
