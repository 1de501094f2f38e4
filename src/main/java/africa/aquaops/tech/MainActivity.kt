package africa.aquaops.tech

import africa.aquaops.tech.domain.PushData
import africa.aquaops.tech.ui.AquaRoot

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent so the open request is already set when the UI first composes.
        handleIntent(intent)
        setContent { AquaRoot() }
    }

    /** A notification tapped while already running arrives here with a fresh intent. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /** Translate a (fresh) launch intent into a navigation request. */
    private fun handleIntent(i: Intent?) {
        // Push payload extras are parsed into PushData before routing.
        val pushed = i?.extras?.let { x ->
            PushData.of(
                listOf("notificationId", "event", "link", "jobId")
                    .mapNotNull { k -> x.getString(k)?.let { k to it } }.toMap()
            )
        }
        // An explicit open_job extra wins over a job target carried in the push payload.
        val job = i?.getStringExtra(EXTRA_OPEN_JOB)
            ?: (pushed?.target as? africa.aquaops.tech.domain.Target.Job)?.id
        // Precedence is job, then profile, then inbox; a push with only a notificationId still
        // opens the inbox.
        if (job != null) {
            Graph.openRequest.value = OpenRequest(jobId = job)
        } else if (i?.getBooleanExtra(EXTRA_OPEN_PROFILE, false) == true) {
            Graph.openRequest.value = OpenRequest(profile = true)
        } else if (pushed?.target == africa.aquaops.tech.domain.Target.Profile) {
            Graph.openRequest.value = OpenRequest(profile = true)
        } else if (i?.getBooleanExtra(EXTRA_OPEN_INBOX, false) == true ||
            pushed?.notificationId != null) {
            Graph.openRequest.value = OpenRequest(inbox = true)
        }
    }

    override fun onStop() {
        super.onStop()
        // Released unconditionally, while onStart acquires only with a session; the "screen" key
        // must match in both.
        Graph.realtime.release("screen")
    }

    /**
     * Re-apply the foreground signals every time the app comes up. With a
     * session, also drain the outbox, reconcile tracking and refresh the
     * tracking policy, the jobs and the profile.
     */
    override fun onStart() {
        super.onStart()
        if (Graph.session.value != null) Graph.realtime.acquire("screen")
        Graph.device.refresh()
        Graph.device.appOpened()
        Graph.updates.onForeground()
        if (Graph.session.value != null) {
            Graph.scope.launch { Graph.announcements.refresh() }
        }
        if (Graph.session.value != null) {
            // Drain anything the outbox queued while offline.
            Graph.uploader.kick()
            Graph.tracking.reconcile()
            Graph.scope.launch { Graph.tracking.refreshPolicy() }
            Graph.scope.launch { Graph.repo.sync() }
            // A failed profile load is swallowed here rather than thrown into Graph.scope.
            Graph.scope.launch { runCatching { Graph.repo.loadProfile() } }
        }
    }

    companion object {
        const val EXTRA_OPEN_JOB = "open_job"
        const val EXTRA_OPEN_PROFILE = "open_profile"
        const val EXTRA_OPEN_INBOX = "open_inbox"
    }
}
