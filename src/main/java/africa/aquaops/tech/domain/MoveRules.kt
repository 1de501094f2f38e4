package africa.aquaops.tech.domain

import africa.aquaops.tech.data.TenantConfig
import africa.aquaops.tech.data.JobTransition

object MoveRules {

    /**
     * How this role may make this move: directly when the role is listed in the
     * transition's roles, as a request when it is listed in its request roles,
     * otherwise not at all.
     */
    fun mode(t: JobTransition, role: String): MoveMode? = when {
        // Checked before the request roles, so a role listed in both lists makes the move
        // directly.
        t.roles.contains(role) -> MoveMode.DIRECT
        t.requestRoles?.contains(role) == true -> MoveMode.REQUEST
        else -> null
    }

    /** Does this organisation run an approval flow for this service type? */
    fun hasFlow(config: TenantConfig, serviceType: String): Boolean =
        config.approvals.any { serviceType in it.serviceTypes }

    /**
     * The GIVEN status's moves, in config order, split by where the UI puts them:
     * Primary = the things you do ON the job; More = exceptions (cancel, reschedule)
     * and the pause move.
     *
     * A move is an exception iff it CANCELS (terminal and `danger`) or RESCHEDULES.
     * The move gets its own reading in this role's voice rather than the goal's label.
     */
    fun movesFor(config: TenantConfig, role: String, status: String, flow: Boolean): Moves {
        val roles = config.jobs.statusRoles
        val trip = config.tracking.activeStatuses
        val primary = mutableListOf<Move>()
        val more = mutableListOf<Move>()

        // Filtering keeps config order, so each list shows moves in the order they are configured.
        for (t in config.jobTransitions.filter { it.from == status }) {
            val mode = mode(t, role) ?: continue
            val goal = config.jobStatuses.firstOrNull { it.key == t.to } ?: continue
            val cancels = goal.terminal && goal.tone == "danger"
            val exception = cancels || t.reschedule == true
            // A missing reason counts as "none", so only an explicit other reason, a request or a
            // reschedule asks for confirmation.
            val confirm = mode == MoveMode.REQUEST || t.reschedule == true || (t.reason ?: "none") != "none"

            // With an approval flow the tech cannot complete directly; without one
            // there is nothing to submit to. Exceptions are never hidden.
            if (!exception && t.to == (if (flow) roles.completed else roles.review)) continue

            val label = t.label ?: goal.label

            // Pausing (leaving the site) always goes under More and always asks.
            if (roles.paused != null && t.to == roles.paused && !exception) {
                // A pause never counts as a cancel and always asks for confirmation.
                more.add(Move(t, t.to, mode, t.label ?: "Left the site", MoveKind.PAUSE, false, true))
                continue
            }

            // Branch order matters: a cancel or reschedule into a trip or started status is still
            // filed as an exception, never as a trip or start.
            val (kind, text) = when {
                exception -> MoveKind.EXCEPTION to
                    if (mode == MoveMode.REQUEST) "Ask to ${label.lowercase()}" else label
                // Only entering the travelling statuses from outside them counts as a trip; moves
                // between two travelling statuses fall through.
                t.to in trip && t.from !in trip -> MoveKind.TRIP to
                    (if (roles.paused != null && t.from == roles.paused) t.label ?: "On the way back" else "Start trip")
                t.to == roles.started ->
                    (if (t.from in trip) MoveKind.ARRIVE else MoveKind.START) to
                        (if (t.from in trip) "I have arrived" else "Start work")
                t.to == roles.review -> MoveKind.SUBMIT to "Submit for approval"
                t.to == roles.completed -> MoveKind.COMPLETE to "Complete job"
                else -> MoveKind.OTHER to (t.label ?: "Mark ${goal.label.lowercase()}")
            }

            val move = Move(t, t.to, mode, text, kind, cancels, confirm)
            (if (exception) more else primary).add(move)
        }
        return Moves(primary, more)
    }

    /**
     * The non-terminal statuses that come before the `completed` status in config
     * order (all non-terminal ones when there is no `completed` status).
     */
    fun openStatuses(config: TenantConfig): Set<String> {
        // -1 when no status has the completed key, which keeps every non-terminal status.
        val completedAt = config.jobStatuses.indexOfFirst { it.key == config.jobs.statusRoles.completed }
        return config.jobStatuses
            .filterIndexed { i, s -> !s.terminal && (completedAt < 0 || i < completedAt) }
            .map { it.key }
            .toSet()
    }

    /**
     * Buckets keyed on state first: travelling or started work is NOW whatever was
     * scheduled. Otherwise the scheduled day, in the org's timezone, decides; no time
     * (or an unreadable one) is UNSCHEDULED.
     */
    enum class Bucket { NOW, TODAY, OVERDUE, LATER, UNSCHEDULED }

    fun bucketOf(status: String, scheduledAt: String?, config: TenantConfig, nowMs: Long): Bucket {
        // State wins over the schedule, so a job started yesterday is NOW, not OVERDUE.
        if (status in config.tracking.activeStatuses ||
            status == config.jobs.statusRoles.started) return Bucket.NOW
        val at = scheduledAt ?: return Bucket.UNSCHEDULED
        val diff = DayText.dayOffset(at, nowMs, config.locale.timezone) ?: return Bucket.UNSCHEDULED
        return when {
            // The offset counts whole days from today: -1 (yesterday) is OVERDUE and 2 is LATER.
            diff == 0 -> Bucket.TODAY
            diff < 0 -> Bucket.OVERDUE
            else -> Bucket.LATER
        }
    }
}
