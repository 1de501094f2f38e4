package africa.aquaops.tech.domain

import africa.aquaops.tech.data.TenantConfig

/**
 * Builds the SQL that lists the technician's jobs from the local cache for a tab plus filter set
 * (tab modes + filter blocks + free-text `searchText LIKE` per word).
 *
 * The status-name→Stage mapping is dynamic (Lifecycle), so every stage set used here is computed
 * from the tenant's `jobStatuses`.
 */
object JobQuery {

    /**
     * Placeholder list for an IN clause, e.g. 3 gives "?,?,?".
     */
    private fun marks(n: Int): String = List(n) { "?" }.joinToString(",")
    /**
     * Backslash is escaped first so the escapes added for % and _ are not doubled; "50%_x" becomes
     * "%50\%\_x%", matched with ESCAPE '\'.
     */
    private fun like(word: String): String =
        "%" + word.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"

    /** Split a free-text search into ≤ 6 case-folded, hyphen-normalised words (shared with `searchText`). */
    fun words(search: String): List<String> =
        search.lowercase().replace("-", " ").split(' ').filter { it.isNotBlank() }.take(6)

    /** Build a row's `searchText`: the given parts joined by a space, case-folded, hyphen→space. */
    fun searchText(vararg parts: String?): String =
        parts.filterNotNull().joinToString(" ").lowercase().replace("-", " ")

    fun build(cfg: TenantConfig, me: String, f: JobFilter, days: DayBounds): SqlQuery {
        val where = mutableListOf("assignedTo = ?")
        val args = mutableListOf<Any?>(me)
        val order: String
        val orderArgs = mutableListOf<Any?>()

        // Statuses belonging to each cfg-driven stage (config order), via the shared Lifecycle mapping.
        val booked = Lifecycle.statusesOf(cfg, Stage.BOOKED)
        val progress = Lifecycle.statusesOf(cfg, Stage.ON_THE_WAY) + Lifecycle.statusesOf(cfg, Stage.WORKING)
        val review = Lifecycle.statusesOf(cfg, Stage.REVIEW)
        val done = Lifecycle.statusesOf(cfg, Stage.DONE)
        when (f.tabValue) {
            // In-progress and sent-back jobs sort first, then the rest by schedule.
            Tab.ACTIVE -> {
                // An empty stage set becomes the always-false "0" rather than "IN ()", which SQL
                // rejects.
                val inProgress = if (progress.isEmpty()) "0" else "status IN (${marks(progress.size)})"
                val overdue = if (booked.isEmpty()) "0"
                              else "(status IN (${marks(booked.size)}) AND scheduledAt IS NOT NULL AND scheduledAt < ?)"
                // progress ∪ sentBack ∪ booked-before-tomorrow.
                where.add("($inProgress OR sentBack = 1 OR $overdue)")
                // Args must follow placeholder order: progress keys, then booked keys, then the
                // day bound, which is only present when the booked clause is.
                args.addAll(progress); args.addAll(booked)
                if (booked.isNotEmpty()) args.add(days.tomorrowStart)
                // These placeholders sit in ORDER BY, after every WHERE placeholder, so their args
                // are kept apart in orderArgs.
                order = "CASE WHEN ${if (progress.isNotEmpty()) "status IN (${marks(progress.size)})" else "0"} OR sentBack = 1 THEN 0 ELSE 1 END, scheduledAt ASC, number ASC"
                orderArgs.addAll(progress)
            }
            Tab.UPCOMING -> {
                where.add(statusIn(args, booked))
                where.add("(scheduledAt IS NULL OR scheduledAt >= ?)")
                args.add(days.tomorrowStart)
                order = "CASE WHEN scheduledAt IS NULL THEN 1 ELSE 0 END, scheduledAt ASC, number ASC"
            }
            Tab.APPROVAL -> {
                // status-in-Review ∪ sentBack.
                val s = if (review.isNotEmpty()) "status IN (${marks(review.size)})" else "0"
                where.add("($s OR sentBack = 1)")
                args.addAll(review)
                order = "updatedAt DESC, number DESC"
            }
            Tab.COMPLETED -> {
                where.add(statusIn(args, done))
                order = "COALESCE(completedAt, updatedAt) DESC, number DESC"
            }
            Tab.ALL -> order = "updatedAt DESC, number DESC"
        }

        // An explicit stage narrows any tab.
        f.stageValue?.let { where.add(statusIn(args, Lifecycle.statusesOf(cfg, it))) }
        // Each filter appends its args right after adding its clause, keeping placeholders and
        // args in step.
        if (f.statuses.isNotEmpty()) where.add(statusIn(args, f.statuses.toList()))
        if (f.services.isNotEmpty()) { where.add("serviceType IN (${marks(f.services.size)})"); args.addAll(f.services) }
        if (f.priorities.isNotEmpty()) { where.add("priority IN (${marks(f.priorities.size)})"); args.addAll(f.priorities) }
        if (f.overdueOnly) {
            where.add(statusIn(args, booked))
            where.add("scheduledAt IS NOT NULL AND scheduledAt < ?")
            // Overdue here means before today, unlike the Active tab, which also takes today's
            // booked jobs.
            args.add(days.todayStart)
        }
        // Completed jobs are filtered by finish time, falling back to last update; other tabs by
        // schedule.
        val dc = if (f.tabValue == Tab.COMPLETED) "COALESCE(completedAt, updatedAt)" else "scheduledAt"
        // Bounds are whole days, compared as text against stored timestamps, so both ends are
        // inclusive.
        f.from?.let { where.add("$dc >= ?"); args.add("${it}T00:00:00.000Z") }
        f.to?.let { where.add("$dc <= ?"); args.add("${it}T23:59:59.999Z") }
        // Every search word must match; at most six LIKE clauses are added.
        for (wd in words(f.search)) { where.add("searchText LIKE ? ESCAPE '\\'"); args.add(like(wd)) }

        // orderArgs go last because ORDER BY comes after WHERE.
        return SqlQuery(
            sql = "SELECT * FROM jobs WHERE ${where.joinToString(" AND ")} ORDER BY $order",
            args = args + orderArgs,
        )
    }

    /** `IN`/`NOT IN` clause over a key allow-/deny-list; empty allow-list matches nothing, empty deny-list everything. */
    private fun statusIn(args: MutableList<Any?>, keys: List<String>, negate: Boolean = false): String {
        if (keys.isEmpty()) return if (negate) "1=1" else "1=0"
        args.addAll(keys)
        return "status ${if (negate) "NOT " else ""}IN (${marks(keys.size)})"
    }
}
