package africa.aquaops.tech.data

import africa.aquaops.tech.Graph
import africa.aquaops.tech.tracking.TrackingController
import africa.aquaops.tech.tracking.TrackingUploader
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Repo(
    private val db: AppDb,
    private val prefs: AppPrefs,
) {
    private val session = MutableStateFlow(prefs.session())
    private val tracking = TrackingController(prefs)
    private val uploader = TrackingUploader(db, prefs)

    private val syncMutex = Mutex()
    /** Jobs whose detail is reloaded at the end of the next successful sync. */
    private val touchedJobs = ConcurrentHashMap.newKeySet<String>()
    val syncState = MutableStateFlow(SyncState.IDLE)
    val lastSyncAt = MutableStateFlow(prefs.lastSyncAt)
    /** Why the last sync failed, in plain words; null after a successful one. */
    val lastSyncError = MutableStateFlow(prefs.lastSyncError)

    val outbox = db.outbox().observe()

    /**
     * Pushes local work, then pulls from the server. The Mutex makes a second call
     * wait for the first rather than race it. Returns true when the sync completed,
     * false when it was skipped or failed.
     */
    suspend fun sync(): Boolean = syncMutex.withLock {
        // A skipped sync leaves syncState and the waiting flag untouched.
        if (session.value == null || Graph.online.value.not()) return@withLock false
        syncState.value = SyncState.SYNCING

        try {
            // Each bootstrap read is guarded so a failure never blocks the outbox
            // from draining behind it.
            try { refreshConfig() } catch (e: Throwable) { handleAuthFailure(e) }
            try { refreshMembership() } catch (e: Throwable) { handleAuthFailure(e) }

            // Signed out by the refreshes above: nothing more to do.
            if (session.value == null) return@withLock false
            // A failed profile flush doesn't fail the sync; its pending name keeps the waiting
            // flag set.
            runCatching { flushProfile() }

            pushAll()

            // Pull only over an empty outbox, so unpushed work isn't replaced by the
            // server's older rows.
            if (db.outbox().count() == 0) pullAll()

            // Reload the detail of every job touched since the last sync.
            for (id in touchedJobs.toList()) {
                // The list is a snapshot, so ids touched during this loop wait for the next sync.
                // An id is dropped before its load, even if the load then fails.
                touchedJobs.remove(id)
                runCatching { Graph.work.loadDetail(id) }
            }

            prefs.lastSyncAt = System.currentTimeMillis()
            // Read back from prefs so the flow shows the stored value.
            lastSyncAt.value = prefs.lastSyncAt
            lastSyncError.value = null
            // A sync that ran means connectivity worked, so give the uploads a try too.
            tracking.reconcile()
            uploader.kick()
            true
        } catch (e: Exception) {
            // A failed sync runs the same auth-failure handling as any other path.
            handleAuthFailure(e)
            lastSyncError.value = plainWordsOrNull(e)
            tracking.reconcile()
            false
        } finally {
            // Runs on the early signed-out return too, so the state never sticks at SYNCING.
            syncState.value = SyncState.IDLE
            // Recompute whether anything is still waiting to go out.
            runCatching {
                // Wrapped so a failing count can't throw out of finally and replace the result. A
                // pending profile name counts as waiting work.
                prefs.setWaiting(
                    db.outbox().count() + db.uploads().queued() > 0 ||
                        prefs.pendingProfileName != null
                )
            }
        }
    }

}
