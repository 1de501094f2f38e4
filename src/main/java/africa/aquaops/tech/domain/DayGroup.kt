package africa.aquaops.tech.domain

import africa.aquaops.tech.data.TenantConfig

/**
 * The day-group header under which a job sits in its tab, or null for a tab that is not grouped by
 * day. Upcoming but unscheduled is "Not scheduled".
 */
object DayGroup {
    fun header(
        cfg: TenantConfig,
        tab: Tab,
        status: String,
        sentBack: Boolean,
        scheduledAt: String?,
        completedAt: String?,
        updatedAt: String,
        nowMs: Long,
    ): String? {
        val tz = cfg.locale.timezone
        val fmt = cfg.locale.dateFormat
        return when (tab) {
            Tab.UPCOMING, Tab.ACTIVE -> {
                val stage = Lifecycle.stageOf(cfg, status)
                // The "In progress" check comes before the schedule checks, so an ACTIVE job in
                // the field with no scheduledAt still reads "In progress".
                when {
                    // A job sent back or in the field is happening now.
                    tab == Tab.ACTIVE && (sentBack || stage == Stage.ON_THE_WAY || stage == Stage.WORKING) ->
                        "In progress"
                    // An unreadable scheduledAt gives a null offset, counted as 0, so it is never
                    // "Overdue". headerDay then returns "" for it.
                    scheduledAt == null -> "Not scheduled"
                    (DayText.dayOffset(scheduledAt, nowMs, tz) ?: 0) < 0 -> "Overdue"
                    else -> headerDay(nowMs, tz, fmt, scheduledAt)
                }
            }
            // A completed job with no completedAt is grouped by updatedAt.
            Tab.COMPLETED -> headerDay(nowMs, tz, fmt, completedAt ?: updatedAt)
            else -> null
        }
    }

    /**
     * Offsets beyond ±1 show the date. An unreadable iso shows "".
     */
    private fun headerDay(nowMs: Long, tz: String, fmt: String, iso: String): String =
        when (DayText.dayOffset(iso, nowMs, tz)) {
            0 -> "Today"
            1 -> "Tomorrow"
            -1 -> "Yesterday"
            else -> DayText.dateOnly(iso, tz, fmt)
        }
}
