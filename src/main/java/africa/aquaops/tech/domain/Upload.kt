package africa.aquaops.tech.domain

/** Pure upload policy. */
object Upload {
    /** Age past which a pending point is dropped. */
    const val MAX_AGE_MS: Long = 72_000_000L

    /** Cap on queued points. */
    const val QUEUE_CAP: Int = 3000

    /** The pause applied on a 429 with no usable `Retry-After`. */
    const val RATE_PAUSE_MS: Long = 30_000L

    /** Points per upload request. */
    const val BATCH: Int = 50

    const val DUTY: String = ""

    /** Classifies one response. */
    fun outcomeOf(
        status: Int,
        retryAfterSec: Int?,
        shouldContinue: Boolean = true,
        pingIntervalSec: Int? = null,
        sendWithoutJob: Boolean? = null,
        nextOpensAt: String? = null,
    ): SendOutcome = when (status) {
        in 200..299 -> SendOutcome.Accepted(shouldContinue, pingIntervalSec, sendWithoutJob, nextOpensAt)
        // A 429 carries the server's wait as is; a null wait becomes RATE_PAUSE_MS in waitMs.
        429 -> SendOutcome.Rate(retryAfterSec)
        // A 400 drops only this batch, so the job's other batches are still sent.
        400 -> SendOutcome.DropBatch
        // These three statuses drop the whole job rather than one batch.
        403, 404, 409 -> SendOutcome.DropJob
        else -> SendOutcome.Retry
    }

    /**
     * The points to drop: those older than [MAX_AGE_MS] (or with an unreadable time),
     * and those whose job is not in [sharedJobs].
     */
    fun stale(points: List<PendingPoint>, nowMs: Long, sharedJobs: Set<String>): List<PendingPoint> =
        points.filter { !((Iso.parse(it.recordedAt) ?: 0L) >= nowMs - MAX_AGE_MS && it.jobId in sharedJobs) }

    /** Chunks points by job, oldest first — a batch is one job's span, never a mix of jobs. */
    fun batches(points: List<PendingPoint>): List<Pair<String, List<PendingPoint>>> =
        points.sortedBy { it.recordedAt }
            .groupBy { it.jobId }
            .toList()
            .flatMap { (jobId, span) -> span.chunked(BATCH).map { jobId to it } }

    /**
     * How long to hold the next attempt: the server's wait on a 429 (or [RATE_PAUSE_MS]
     * when it gave none), otherwise backoff from the consecutive-failure count.
     */
    fun waitMs(outcome: SendOutcome, failures: Int): Long =
        if (outcome is SendOutcome.Rate) {
            // For example, a Retry-After of 12 gives 12,000 ms, and no Retry-After gives 30,000
            // ms.
            outcome.waitSec?.let { it * 1_000L } ?: RATE_PAUSE_MS
        } else {
            // The consecutive-failure count sets the backoff, which is converted here from seconds
            // to ms.
            Rate.backoffSec(failures) * 1_000L
        }
}
