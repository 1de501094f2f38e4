/*
 * Checks the SQL that JobQuery builds for the job list. Each tab has its own WHERE and ORDER BY,
 * filters add further AND conditions, and arguments are appended in placeholder order. Status sets
 * come from the config's status roles and tracked active statuses, day boundaries come from
 * DayBounds, and each query is checked for one argument per question mark.
 */
package africa.aquaops.tech.domain

import africa.aquaops.tech.data.JobStatusDef
import africa.aquaops.tech.data.JobsCfg
import africa.aquaops.tech.data.StatusRoles
import africa.aquaops.tech.data.TenantConfig
import africa.aquaops.tech.data.TrackingCfg
import org.junit.Assert.assertEquals
import org.junit.Test

class JobQueryTest {
    private val cfg = TenantConfig(
        jobStatuses = listOf(
            JobStatusDef("new"), JobStatusDef("scheduled"), JobStatusDef("en_route"), JobStatusDef("on_site"),
            JobStatusDef("review"), JobStatusDef("completed", terminal = true),
            JobStatusDef("cancelled", tone = "danger", terminal = true),
        ),
        jobs = JobsCfg(StatusRoles(scheduled = "scheduled", started = "on_site", review = "review", completed = "completed")),
        tracking = TrackingCfg(activeStatuses = listOf("en_route")),
    )
    /**
     * Marker day boundaries: the args show T1 as the active and upcoming cutoff and T0 as the
     * overdue cutoff.
     */
    private val days = DayBounds("T0", "T1", "T-7")
    private fun build(f: JobFilter, c: TenantConfig = cfg) = JobQuery.build(c, "me", f, days)

    /** Every placeholder must have exactly one argument. */
    private fun SqlQuery.checked(): SqlQuery = also { assertEquals(sql.count { it == '?' }, args.size) }

    @Test
    fun activeTakesWorkInHandSentBackAndBookedBeforeTomorrowWithOrderArgsLast() {
        // The default tab is active. In-hand statuses are the tracked en_route plus the started
        // role, the booked ones here are new and scheduled, and the in-hand set is repeated in
        // ORDER BY, so its args come last.
        val q = build(JobFilter()).checked()
        assertEquals(
            "SELECT * FROM jobs WHERE assignedTo = ? AND (status IN (?,?) OR sentBack = 1 OR " +
                "(status IN (?,?) AND scheduledAt IS NOT NULL AND scheduledAt < ?)) " +
                "ORDER BY CASE WHEN status IN (?,?) OR sentBack = 1 THEN 0 ELSE 1 END, scheduledAt ASC, number ASC",
            q.sql,
        )
        assertEquals(listOf("me", "en_route", "on_site", "new", "scheduled", "T1", "en_route", "on_site"), q.args)
    }

    @Test
    fun emptyStageSetsBecomeAlwaysFalseInsteadOfAnEmptyIn() {
        // With an empty config every status set is empty, so each IN becomes 0 and the unmatched
        // stage becomes 1=0, which leaves no status args.
        val q = build(JobFilter(stage = "CANCELLED"), TenantConfig()).checked()
        assertEquals(
            "SELECT * FROM jobs WHERE assignedTo = ? AND (0 OR sentBack = 1 OR 0) AND 1=0 " +
                "ORDER BY CASE WHEN 0 OR sentBack = 1 THEN 0 ELSE 1 END, scheduledAt ASC, number ASC",
            q.sql,
        )
        assertEquals(listOf("me"), q.args)
    }

    @Test
    fun theOtherTabsFilterAndSortTheirOwnWay() {
        // Upcoming takes booked jobs that are unscheduled or due from T1 onward, and sorts the
        // unscheduled ones last.
        val up = build(JobFilter(tab = "UPCOMING")).checked()
        assertEquals(
            "SELECT * FROM jobs WHERE assignedTo = ? AND status IN (?,?) AND (scheduledAt IS NULL OR scheduledAt >= ?) " +
                "ORDER BY CASE WHEN scheduledAt IS NULL THEN 1 ELSE 0 END, scheduledAt ASC, number ASC",
            up.sql,
        )
        assertEquals(listOf("me", "new", "scheduled", "T1"), up.args)
        // Approval shows jobs in the review role or sent back, newest update first.
        val appr = build(JobFilter(tab = "APPROVAL")).checked()
        assertEquals("SELECT * FROM jobs WHERE assignedTo = ? AND (status IN (?) OR sentBack = 1) ORDER BY updatedAt DESC, number DESC", appr.sql)
        assertEquals(listOf("me", "review"), appr.args)
        // Completed jobs are bounded by when they finished; both date ends are inclusive.
        val done = build(JobFilter(tab = "COMPLETED", from = "2024-03-01", to = "2024-03-31")).checked()
        assertEquals(
            "SELECT * FROM jobs WHERE assignedTo = ? AND status IN (?) AND COALESCE(completedAt, updatedAt) >= ? " +
                "AND COALESCE(completedAt, updatedAt) <= ? ORDER BY COALESCE(completedAt, updatedAt) DESC, number DESC",
            done.sql,
        )
        // Date-only bounds widen to the start and end of that UTC day, written as text, so both
        // ends match inclusively.
        assertEquals(listOf("me", "completed", "2024-03-01T00:00:00.000Z", "2024-03-31T23:59:59.999Z"), done.args)
    }

    @Test
    fun filtersNarrowAnyTabWithArgsInPlaceholderOrder() {
        // The ALL tab adds no condition of its own. Filters follow in order: stage, statuses,
        // services, priorities, overdue (booked before T0), the from date, then one LIKE per
        // search word.
        val q = build(
            JobFilter(
                tab = "ALL", stage = "REVIEW", statuses = setOf("x"), services = setOf("install", "repair"),
                priorities = setOf("high"), from = "2024-03-01", overdueOnly = true, search = "Pump-7 ACME",
            ),
        ).checked()
        assertEquals(
            "SELECT * FROM jobs WHERE assignedTo = ? AND status IN (?) AND status IN (?) AND serviceType IN (?,?) " +
                "AND priority IN (?) AND status IN (?,?) AND scheduledAt IS NOT NULL AND scheduledAt < ? " +
                "AND scheduledAt >= ? AND searchText LIKE ? ESCAPE '\\' AND searchText LIKE ? ESCAPE '\\' " +
                "AND searchText LIKE ? ESCAPE '\\' ORDER BY updatedAt DESC, number DESC",
            q.sql,
        )
        assertEquals(
            listOf(
                "me", "review", "x", "install", "repair", "high", "new", "scheduled", "T0",
                "2024-03-01T00:00:00.000Z", "%pump%", "%7%", "%acme%",
            ),
            q.args,
        )
    }

    @Test
    fun searchWordsAreCappedAtSixAndLikeWildcardsAreEscaped() {
        // Words are lowercased and split on anything that is not a letter or digit, and only the
        // first six are kept.
        assertEquals(listOf("a", "b", "c", "d", "e", "f"), JobQuery.words(" A-b  c d e f g"))
        // Percent, underscore and backslash are escaped with a backslash before the word is
        // wrapped in %, so they match literally.
        assertEquals(listOf("me", "%50\\%\\_x\\\\%"), build(JobFilter(tab = "ALL", search = "50%_X\\")).checked().args)
        // searchText joins the lowercased words of the given parts and skips null ones; this is
        // the text the LIKE patterns are matched against.
        assertEquals("pump 7 acme", JobQuery.searchText("Pump-7", null, "ACME"))
    }
}
