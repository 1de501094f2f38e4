package africa.aquaops.tech.data

import africa.aquaops.tech.Graph
import africa.aquaops.tech.domain.Iso
import africa.aquaops.tech.domain.Queue
import africa.aquaops.tech.domain.SyncReport
import africa.aquaops.tech.sync.SyncScheduler
import africa.aquaops.tech.tracking.TrackingController
import africa.aquaops.tech.tracking.TrackingUploader
import android.app.Application
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class Repo(
    private val app: Application,
    private val db: AppDb,
    private val api: AquaApi,
    private val secure: SecureStore,
    private val prefs: AppPrefs,
    private val session: MutableStateFlow<Session?>,
    private val config: MutableStateFlow<ConfigReply>,
    private val suspended: MutableStateFlow<String?>,
    private val tracking: TrackingController,
    private val uploader: TrackingUploader,
    private val scope: CoroutineScope,
) {
    private var membershipCheckedAt = 0L

    // ── Sync engine ────────────────────────────────────────────────────────────

    private val syncMutex = Mutex()
    private val touchedJobs: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    val syncState = MutableStateFlow(SyncState.IDLE)
    /**
     * A stored value of zero or less means no sync has happened yet, shown as null.
     */
    val lastSyncAt = MutableStateFlow(prefs.lastSyncAt.takeIf { it > 0 })
    /** Message of the last failed sync, or null. */
    val lastSyncError = MutableStateFlow<String?>(null)
    val pendingCount: Flow<Int> = db.outbox().observeCount()
    val pendingIds: Flow<Set<String>> = db.outbox().observeIds().map { it.toSet() }
    val notices: Flow<List<NoticeRow>> = db.notices().observe()
    val outbox: Flow<List<OutboxRow>> = db.outbox().observeAll()
    val refusedCount: Flow<Int> = db.outbox().observeRefusedCount()

    // ── One-time back-fill ─────────────────────────────────────────────────────

    init {
        // Back-fill failures are dropped so they never reach the scope or stop construction.
        scope.launch { runCatching { backfill() } }
    }

    val pending = MutableStateFlow<Entry?>(null)
    val profile = MutableStateFlow<ProfileView?>(null)

    /** Local-only checklist keys. */
    private val LOCAL_KEYS = listOf("finish", "fromStatus", "baseChecklistAt", "returnAt")

    suspend fun syncReport(): SyncReport = SyncReport(
        pending = db.outbox().count() + db.uploads().queued(),
        oldestAgeSec = Queue.oldestAgeSec(listOfNotNull(db.outbox().oldestPending()), System.currentTimeMillis()),
        offlineSince = Graph.offlineSince.value,
    )

    fun jobView(id: String): Flow<JobView> = combine(
        db.jobs().observeOne(id),
        db.records().observe("site"),
        db.records().observe("client"),
        db.outbox().observeJobIds(),
    ) { job, sites, clients, pendingJobIds -> JobView(job, sites, clients, pendingJobIds) }

    // ── Conflict behaviours ────────────────────────────────────────────────────

    suspend fun retryRefused(id: String) {
        val row = db.outbox().get(id) ?: return
        // Only refused rows are re-queued; a pending or missing row is left as is, so a retry
        // never duplicates work already queued.
        if (row.state != "rejected") return

        // A new row with a fresh idempotency key. The old one is done with.
        db.outbox().deleteOne(id)
        val fresh = row.copy(
            id = 0, idempotencyKey = UUID.randomUUID().toString(),
            queuedAt = Iso.format(System.currentTimeMillis()), attempts = 0, state = "pending",
            lastError = null, responseCode = null, failureClass = 0,
        )
        db.outbox().insert(fresh)
        // Starts sync now so the re-queued row goes out without waiting for the next scheduled
        // run.
        SyncScheduler.kick(app)
        scope.launch { retryRefusedJob(this@Repo) }
    }

    suspend fun dismissRefused(id: String) {
        db.outbox().deleteOne(id)
    }

}
