package africa.aquaops.tech.domain

/**
 * Pure rules for settling the server's answers to a push from the outbox.
 */
object Queue {

    // Row statuses in the local queue.
    const val PENDING = "pending"
    /**
     * The stored status is the same word the server sends for a refusal.
     */
    const val REFUSED = "rejected"

    /** What to do with one answer's result line, given its status, type, error and reason. */
    fun outcome(
        status: String,
        type: String,
        errorCode: String?,
        errorMessage: String?,
        reason: String? = null,
    ): PushOutcome =
        when {
            // Applied wins whatever reason comes with it.
            status == "applied" -> PushOutcome.Applied
            // A refusal because the work is already done counts as delivered.
            status == "rejected" && reason == "already_done" -> PushOutcome.Applied
            // A missing code or message is passed as an empty string.
            status == "rejected" -> Conflicts.of(type, errorCode ?: "", errorMessage ?: "", reason)
            // Not settled yet: either the server waits for uploaded files, or the push failed.
            reason == "waiting_for_files" -> PushOutcome.Waiting
            else -> PushOutcome.Failed
        }

    /** The server's outcome for one answer, judged the same way a push result is. */
    data class Answer(
        val id: String,
        val status: String,
        val errorCode: String? = null,
        val errorMessage: String? = null,
        val reason: String? = null,
    )

    /** How one batch's answers split between applied, refused, failed and waiting. */
    data class Settlement(
        val applied: List<String>,
        val refused: List<Pair<String, PushOutcome.Refused>>,
        val failed: List<String>,
        val waiting: List<String> = emptyList(),
    ) {
        /** Whether the batch had no failure and settled at least one answer in some way. */
        val progressed: Boolean
            get() = failed.isEmpty() && (applied.isNotEmpty() || refused.isNotEmpty() || waiting.isNotEmpty())
    }

    /**
     * Each answer lands in exactly one list, and every list keeps the order the answers arrived
     * in.
     */
    fun settle(typeOf: Map<String, String>, answers: List<Answer>): Settlement {
        val applied = mutableListOf<String>()
        val refused = mutableListOf<Pair<String, PushOutcome.Refused>>()
        val failed = mutableListOf<String>()
        val waiting = mutableListOf<String>()
        for (a in answers) {
            // An id missing from typeOf is judged with an empty type rather than dropped.
            when (val o = outcome(a.status, typeOf[a.id].orEmpty(), a.errorCode, a.errorMessage, a.reason)) {
                PushOutcome.Applied -> applied += a.id
                is PushOutcome.Refused -> refused += a.id to o
                PushOutcome.Failed -> failed += a.id
                PushOutcome.Waiting -> waiting += a.id
            }
        }
        // Failures are kept apart so that progressed turns false when even one answer failed.
        return Settlement(applied, refused, failed, waiting)
    }

    /** Seconds old the oldest of [createdAts] is, against `now` [nowMs]; null when none can be read.
     *  Timestamps that cannot be parsed are skipped. */
    fun oldestAgeSec(createdAts: List<String>, nowMs: Long): Long? =
        createdAts.mapNotNull { Iso.parse(it) }.minOrNull()?.let { ((nowMs - it) / 1000).coerceAtLeast(0) }

    /** Seconds to wait before asking again after these many failures, capped at five minutes. */
    fun backoffSec(attempts: Int): Long = minOf(300L, 2L shl minOf(attempts, 10).coerceAtLeast(0))
}
