package africa.aquaops.tech.data

import africa.aquaops.tech.domain.DayText
import africa.aquaops.tech.domain.Iso
import africa.aquaops.tech.domain.Move
import africa.aquaops.tech.domain.MoveKind
import africa.aquaops.tech.domain.MoveMode
import africa.aquaops.tech.sync.SyncScheduler
import africa.aquaops.tech.tracking.TrackingController
import android.app.Application
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Repo(
    private val app: Application,
    private val db: AppDb,
    private val prefs: AppPrefs,
    val config: MutableStateFlow<ConfigReply?>,
    private val tracking: TrackingController,
    private val scope: CoroutineScope,
    val notices: Flow<List<NoticeRow>>,
    val outbox: Flow<List<OutboxRow>>,
) {

    /**
     * What the login step leads to: the app is entered, two-factor must be
     * finished first, a company must be chosen, or the user is not a
     * technician.
     */
    sealed interface Entry {
        data object Entered : Entry
        data class TwoFactor(val challenge: String) : Entry
        data class Choose(val login: LoginResult, val companies: List<TenantInfo>) : Entry
        data class NotTechnician(val user: UserInfo) : Entry
    }

    suspend fun perform(
        job: JobDto,
        move: Move,
        reasonKey: String?,
        note: String?,
        scheduledAt: String?,
        returnAt: String?,
        position: MovePosition?,
    ) {
        // A direct finish lists the photos and signature still waiting to be
        // uploaded for the job, so the queued op carries what it needs.
        val finishing = move.mode == MoveMode.DIRECT &&
            (move.kind == MoveKind.COMPLETE || move.kind == MoveKind.SUBMIT)
        val pending = if (finishing) {
            // Failed uploads are left out, so the queued op does not wait on uploads that will not
            // arrive.
            db.uploads().ofJob(job.id).filter { it.state != "failed" }
        } else {
            emptyList()
        }
        val needs = if (pending.isEmpty()) {
            null
        } else {
            appJson.encodeToString(Needs.serializer(), Needs(
                pending.filter { it.kind == "photo" && it.replacesId == null }
                    .map { it.id }.ifEmpty { null },
                pending.filter { it.kind == "signature" }
                    .map { it.id }.ifEmpty { null },
            ))
        }
        val params = buildJsonObject {
            put("jobId", job.id)
            put("to", move.to)
            put("fromStatus", job.status)
            if (finishing) put("finish", true)
            if (reasonKey != null) put("reasonKey", reasonKey)
            // A blank note is left out; any other note is sent trimmed.
            if (!note.isNullOrBlank()) put("note", note.trim())
            if (scheduledAt != null) put("scheduledAt", scheduledAt)
            // A return time is sent only with a pause and dropped for every other move.
            if (returnAt != null && move.kind == MoveKind.PAUSE) put("returnAt", returnAt)
            if (position != null) put("position", buildJsonObject {
                put("latitude", position.latitude)
                put("longitude", position.longitude)
                position.accuracyM?.let { put("accuracyM", it) }
            })
        }
        // Each call queues a new op with its own random opId, so calling twice queues two
        // transitions.
        db.outbox().insert(
            OutboxRow(
                opId = UUID.randomUUID().toString(),
                kind = "job.transition",
                targetId = job.id,
                params = params.toString(),
                capturedAt = Iso.format(System.currentTimeMillis()),
                needs = needs,
            ),
        )
        if (move.mode == MoveMode.DIRECT) {
            // A direct move is stored locally at once; the op confirms it.
            // A pause keeps its reason, note and return time; other moves
            // clear them.
            val leaving = move.kind == MoveKind.PAUSE
            storeJobs(listOf(job.copy(
                status = move.to,
                scheduledAt = scheduledAt ?: job.scheduledAt,
                reasonKey = if (leaving) reasonKey else null,
                note = if (leaving) note?.trim()?.ifEmpty { null } else null,
                returnAt = if (leaving) returnAt else null,
            )), emptyList())
            // A trip move resumes location tracking for the job.
            if (move.kind == MoveKind.TRIP) tracking.resume(job.id)
        } else {
            // Other moves wait for a manager's decision.
            db.notices().insert(NoticeRow(
                text = "Your request was saved. A manager will decide it.",
                at = Iso.format(System.currentTimeMillis()),
            ))
        }
        // These steps run for both direct moves and requests, after the op is queued.
        tracking.reconcile()
        prefs.setWaiting(true)
        SyncScheduler.kick(app)
        // delta runs on the scope without blocking perform, and runCatching keeps its failure from
        // reaching the scope.
        scope.launch { runCatching { delta() } }
    }

    suspend fun dismissNotice(id: Long) {
        db.notices().delete(id)
    }

    /** Booked-day text for a job time, or null while no config is loaded. */
    fun bookedText(iso: String?): String? {
        // Without a loaded config there is no time zone or date format to use.
        val locale = config.value?.config?.locale ?: return null
        return DayText.booked(
            iso,
            System.currentTimeMillis(),
            locale.timezone,
            locale.dateFormat,
        )
    }
}
