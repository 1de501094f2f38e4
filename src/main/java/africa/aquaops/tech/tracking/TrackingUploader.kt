package africa.aquaops.tech.tracking

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.AppDb
import africa.aquaops.tech.data.AppPrefs
import africa.aquaops.tech.data.AquaApi
import africa.aquaops.tech.data.DeviceEventDto
import africa.aquaops.tech.data.PointDto
import africa.aquaops.tech.data.Session
import africa.aquaops.tech.data.TrackPointRow
import africa.aquaops.tech.domain.Events
import africa.aquaops.tech.domain.KeptPoint
import africa.aquaops.tech.domain.PendingPoint
import africa.aquaops.tech.domain.Rate
import africa.aquaops.tech.domain.SendOutcome
import africa.aquaops.tech.domain.Upload
import africa.aquaops.tech.sync.SyncScheduler
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Queues tracked points on the phone and uploads them per job, together with
 * the device events, backing off after failures.
 */
class TrackingUploader(
    private val db: AppDb,
    private val api: AquaApi,
    private val prefs: AppPrefs,
    private val controller: TrackingController,
    private val session: Flow<Session?>,
    private val scope: CoroutineScope,
) {
    companion object {
        private const val TAG = "TrackingUpload"

        /** Minimum spacing between runs. */
        private const val MIN_SPACING_MS = 4_000L

        /** Backoff, in seconds, after `n` consecutive failures. */
        fun backoff(n: Int): Int = Rate.backoffSec(n)
    }

    private val mutex = Mutex()

    @Volatile private var failures = 0
    @Volatile private var eventFailures = 0

    /** True while position uploads are backing off. */
    val retrying = MutableStateFlow(false)
    @Volatile private var backoffUntil = 0L
    @Volatile private var eventBackoffUntil = 0L
    @Volatile private var kickScheduled = false
    @Volatile private var lastRunAt = 0L
    @Volatile private var again = false
    private var retryJob: Job? = null

    /**
     * A stored value of 0 or less means nothing has been sent yet.
     */
    val lastSentAt = MutableStateFlow<Long?>(prefs.lastSentAt.takeIf { it > 0L })

    val queued: Flow<Int> = db.points().observeCount()

    suspend fun enqueue(userId: String, jobIds: List<String>, p: KeptPoint) {
        // One row per job id. An empty list inserts nothing but still kicks a run.
        db.points().insertAll(jobIds.map {
            TrackPointRow(
                it,
                p.recordedAt,
                userId,
                p.latitude,
                p.longitude,
                p.accuracyM,
                p.headingDeg,
                p.speedMps,
                p.isMock,
                p.provider
            )
        })
        // Cap the queue at 3000 points by dropping the oldest.
        val excess = db.points().count() - 3000
        // The count covers every row in the queue. One point enqueued for three jobs adds three
        // rows, and a count of 3010 drops 10.
        if (excess > 0) db.points().dropOldest(excess)
        kick()
    }

    /**
     * Requests a run soon. At most one is pending at a time, and it waits
     * until MIN_SPACING_MS have passed since the last run.
     */
    fun kick() {
        if (kickScheduled) return
        kickScheduled = true
        scope.launch {
            // With no run yet, lastRunAt is 0 and the wait is negative, so it runs at once. A last
            // run at 10_000 and now 11_500 gives a 2_500 ms wait.
            val wait = (lastRunAt + MIN_SPACING_MS) - System.currentTimeMillis()
            if (wait > 0) delay(wait)
            // Cleared before flush runs, so a kick made during the run schedules a new one instead
            // of being lost.
            kickScheduled = false
            flush()
        }
    }

    /** Clears the position and event backoff. */
    fun resetBackoff() {
        // retrying and any pending retryJob are left as they are.
        failures = 0; backoffUntil = 0
        eventFailures = 0; eventBackoffUntil = 0
    }

    /**
     * Sends queued points and device events. A call that finds a run in
     * progress does not wait; it makes the running one go round again.
     */
    suspend fun flush(ignoreBackoff: Boolean = false) {
        // One run at a time: the loser sets a flag and the owning run does
        // one more lap.
        if (!mutex.tryLock()) { again = true; return }
        try {
            lastRunAt = System.currentTimeMillis()
            // Each lap clears the flag first, so a flush that loses tryLock during the lap forces
            // one more lap. The loop ends only after a lap with no such call.
            do { again = false; flushOnce(ignoreBackoff); flushEvents(ignoreBackoff) } while (again)
            if (Graph.prefs.hasWaiting()) SyncScheduler.kick(Graph.app)
        } finally { mutex.unlock() }
    }

    private suspend fun flushOnce(ignoreBackoff: Boolean) {
        // Without a signed-in user nothing is sent, and the queue is kept.
        val user = session.first()?.user ?: return
        val now = System.currentTimeMillis()
        // ignoreBackoff skips the wait but leaves the failure count as it is.
        if (!ignoreBackoff && now < backoffUntil) return

        // Points may be sent for the current jobs, plus the duty key "" while
        // on duty.
        controller.recomputeDuty()
        val sendable = controller.current().map { it.id }.toSet() +
            (if (controller.duty.value != null) setOf("") else emptySet())

        val pending = db.points().all(user.id).map {
            PendingPoint(
                it.jobId,
                it.recordedAt,
                it.latitude,
                it.longitude,
                it.accuracyM,
                it.headingDeg,
                it.speedMps,
                it.isMock,
                it.provider
            )
        }

        // Points Upload.stale rejects are deleted locally; the rest go out
        // batch by batch.
        val (stale, fresh) = Upload.stale(pending, now, sendable).let { excluded ->
            excluded to pending.filter { it !in excluded }
        }
        stale.groupBy { it.jobId }.forEach { (jobId, points) ->
            db.points().delete(jobId, points.map { it.recordedAt })
        }

        for ((jobId, points) in Upload.batches(fresh)) {
            val isDuty = jobId.isEmpty()
            // The duty key "" is sent with no job target.
            val target: String? = if (isDuty) null else jobId
            // Speed is rounded to one decimal: 3.46 becomes 34.6, then 35, then 3.5.
            val dto = points.map {
                PointDto(
                    it.latitude,
                    it.longitude,
                    it.accuracyM,
                    it.headingDeg,
                    it.speedMps?.let { speed -> Math.round(speed * 10) / 10.0 },
                    it.recordedAt,
                    it.isMock,
                    it.provider,
                )
            }
            val outcome = api.report(target, dto)
            Log.i(
                TAG,
                "Sent ${points.size} positions for ${jobId.take(8)}: ${outcome::class.simpleName}"
            )
            when (outcome) {
                is SendOutcome.Accepted -> {
                    failures = 0
                    db.points().delete(jobId, points.map { it.recordedAt })
                    val at = System.currentTimeMillis()
                    prefs.lastSentAt = at
                    lastSentAt.value = at
                    retrying.value = false

                    val interval = outcome.pingIntervalSec
                    // Null, zero or negative intervals keep the current override. An unchanged one
                    // is not written again.
                    if (interval != null && interval != prefs.pingOverrideSec && interval > 0) {
                        prefs.pingOverrideSec = interval
                    }
                    if (isDuty) {
                        // The server may refuse duty points sent without a job.
                        if (outcome.sendWithoutJob == false) {
                            // Returning skips the remaining batches of this run. Their points stay
                            // queued.
                            controller.dutyRefused(outcome.nextOpensAt, false); return
                        }
                    } else if (outcome.shouldContinue == false) {
                        // Points of batches not yet sent stay queued for the next run.
                        controller.jobEnded(jobId)
                        return
                    }
                }

                // The failure count is unchanged, and the loop goes on to the next batch.
                SendOutcome.DropBatch -> {
                    db.points().delete(jobId, points.map { it.recordedAt })
                }

                SendOutcome.DropJob -> {
                    if (isDuty) {
                        controller.dutyRefused(null, true); return
                    }
                    // The server no longer takes points for this job: end it
                    // and resync.
                    controller.jobEnded(jobId)
                    // The sync runs in the background. This run does not wait for it.
                    scope.launch { Graph.repo.sync() }
                    return
                }

                // Returning here leaves this and all later batches queued until the retry or the
                // next run.
                SendOutcome.Retry, is SendOutcome.Rate -> {
                    failures++
                    val wait = Upload.waitMs(outcome, failures)
                    backoffUntil = System.currentTimeMillis() + wait
                    retrying.value = true
                    scheduleRetry(wait)
                    return
                }
            }
        }
    }

    /**
     * Sends queued device events in batches of 50, with a failure count and
     * backoff kept apart from the position uploads.
     */
    private suspend fun flushEvents(ignoreBackoff: Boolean) {
        val user = session.first()?.user ?: return
        // Event backoff is separate, so a position backoff never holds back events.
        if (!ignoreBackoff && System.currentTimeMillis() < eventBackoffUntil) return
        while (true) {
            val rows = db.events().oldest(user.id, 50)
            if (rows.isEmpty()) return

            // Events of types the server does not accept are deleted from the
            // queue instead of being sent.
            val (accepted, unknown) = rows.partition { it.type in Events.ACCEPTED_BY_SERVER }
            if (unknown.isNotEmpty()) {
                Log.i(TAG, "Kept on the phone (not in the server contract yet): ${unknown.joinToString { it.type }}")
                db.events().delete(unknown.map { it.id })
            }
            // Unknown rows were deleted above, so the next read returns newer rows and the loop
            // still ends.
            if (accepted.isEmpty()) continue

            val outcome = api.sendEvents(accepted.map {
                DeviceEventDto(it.id, it.type, it.at, it.jobId)
            })
            Log.i(TAG, "Sent ${accepted.size} device events: ${outcome::class.simpleName}")
            when (outcome) {
                // Drop also deletes the batch, so it is never sent again.
                Events.Outcome.Accepted, Events.Outcome.Drop -> {
                    eventFailures = 0
                    db.events().delete(accepted.map { it.id })
                }

                is Events.Outcome.Rate, Events.Outcome.Retry -> {
                    eventFailures++
                    val wait = when (outcome) {
                        is Events.Outcome.Rate -> (outcome.waitSec ?: 30) * 1000L
                        else -> Rate.backoffSec(eventFailures) * 1000L
                    }
                    eventBackoffUntil = System.currentTimeMillis() + wait
                    retryJob?.cancel()
                    // retryJob is shared with scheduleRetry, so whichever backoff is scheduled
                    // last replaces the other's pending retry.
                    retryJob = scope.launch { delay(wait); retryJob = null; flush() }
                    SyncScheduler.scheduleFlush(Graph.app)
                    return
                }
            }
        }
    }

    private fun scheduleRetry(waitMs: Long) {
        retryJob?.cancel()
        retryJob = scope.launch { delay(waitMs); retryJob = null; flush() }
        SyncScheduler.scheduleFlush(Graph.app)
    }
}
