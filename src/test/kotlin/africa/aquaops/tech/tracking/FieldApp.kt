package africa.aquaops.tech.tracking

import africa.aquaops.tech.AquaApp
import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.Repo
import android.os.Looper
import androidx.work.testing.WorkManagerTestInitHelper
import java.security.Security
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStore
import stubs.server.StubServer

/**
 * The app as the background tests run it: the Keystore stand-in installed, WorkManager in its
 * test form and the API at the stand-in server, all before AquaApp starts. Graph is built once a
 * process, so each test class runs alone in its process, with one test.
 */
class FieldApp : AquaApp() {
    override fun onCreate() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
        WorkManagerTestInitHelper.initializeTestWorkManager(this)
        Graph.apiUrl = server.baseUrl
        super.onCreate()
    }

    companion object {
        val server by lazy { StubServer() }
    }
}

/** A technician of the seed, signed in to her company as the app does it. */
object Field {
    const val EMAIL = "amaka@clearwater.test"
    private const val SITE = "40000000-0000-4000-8000-000000000002"

    /** Signs [email] in as the sign-in screen does, picking [company] when asked. */
    suspend fun signIn(email: String = EMAIL, password: String = "Field-pass-1", company: String = "clearwater") {
        val entry = Graph.repo.signIn(email, password)
        if (entry is Repo.Entry.Choose) Graph.repo.chooseCompany(entry.companies.first { it.slug == company })
    }

    /** Signs in, gives her a new job on the way to its site, and syncs it into the phone; returns its id. */
    suspend fun jobEnRoute(): String {
        signIn()
        val id = FieldApp.server.addJob(SITE, "repair", EMAIL, status = "en_route")
        Graph.repo.sync()
        return id
    }

    /** Waits up to [ms] for [done], running the main looper's work in between. */
    suspend fun waitUntil(ms: Long = 15_000, done: suspend () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("not reached in $ms ms", System.currentTimeMillis() < end)
            Thread.sleep(100)
        }
    }
}
