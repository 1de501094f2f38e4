package africa.aquaops.tech.data

import africa.aquaops.tech.Graph
import africa.aquaops.tech.domain.DayBounds
import africa.aquaops.tech.domain.JobFilter
import africa.aquaops.tech.domain.JobQuery
import androidx.sqlite.db.SimpleSQLiteQuery
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Room queries behind the job list and the outbox, on the app's own database. */
@RunWith(RobolectricTestRunner::class)
class JobListQueriesTest {
    private val jobs get() = Graph.db.jobs()
    private val outbox get() = Graph.db.outbox()

    private val cfg = TenantConfig(
        jobStatuses = listOf("scheduled", "en_route", "in_progress", "review", "completed").map { JobStatusDef(it) },
        jobs = JobsCfg(StatusRoles(scheduled = "scheduled", started = "in_progress", review = "review", completed = "completed")),
    )
    private val days = DayBounds("2024-05-10T00:00:00.000Z", "2024-05-11T00:00:00.000Z", "2024-05-03T00:00:00.000Z")

    @Before fun start() = runBlocking {
        signedOut()
        Graph.repo.storeJobs(
            listOf(
                job("late", "scheduled", "2024-05-08T09:00:00.000Z"),
                job("today", "scheduled", "2024-05-10T09:00:00.000Z"),
                job("later", "scheduled", "2024-05-12T09:00:00.000Z"),
                job("working", "in_progress", "2024-05-11T09:00:00.000Z"),
                job("done", "completed", "2024-05-09T09:00:00.000Z", completedAt = "2024-05-09T12:00:00.000Z"),
                job("theirs", "scheduled", "2024-05-08T09:00:00.000Z", me = "tech-2"),
            ),
            emptyList(),
        )
    }

    private fun job(id: String, status: String, at: String, completedAt: String? = null, me: String = ME) =
        JobDto(id = id, number = id.uppercase(), status = status, scheduledAt = at, completedAt = completedAt, assignedTo = me, updatedAt = at)

    @Test
    fun tilesCountHerJobsByStatusAndTheOverdueOnes() = runBlocking {
        assertEquals(
            mapOf("scheduled" to 3, "in_progress" to 1, "completed" to 1),
            jobs.observeStatusCounts(ME).first().associate { it.status to it.n },
        )
        assertEquals(1, jobs.observeOverdue(ME, listOf("scheduled"), days.todayStart).first())
        assertEquals(1, jobs.observeDoneSince(ME, listOf("completed"), days.sevenDaysAgo).first())
    }

    @Test
    fun theListQueryPutsWorkInHandFirstThenBookedJobsUpToToday() = runBlocking {
        fun ids(f: JobFilter) = runBlocking {
            val q = JobQuery.build(cfg, ME, f, days)
            jobs.observeRaw(SimpleSQLiteQuery(q.sql, q.args.toTypedArray())).first().map { it.id }
        }

        assertEquals(listOf("working", "late", "today"), ids(JobFilter(tab = "ACTIVE")))
        assertEquals(listOf("later"), ids(JobFilter(tab = "UPCOMING")))
        assertEquals(listOf("late"), ids(JobFilter(tab = "ALL", overdueOnly = true)))
        assertEquals(listOf("today"), ids(JobFilter(tab = "ALL", search = "tod")))
    }

    @Test
    fun theOutboxReplaysPendingChangesOldestFirstAndKeepsRefusedOnesAside() = runBlocking {
        listOf("a", "b", "c").forEachIndexed { i, id ->
            outbox.insert(OutboxRow(id = id, type = "job.note", jobId = "today", payload = "{}", createdAt = "2024-05-10T09:0$i:00.000Z"))
        }

        outbox.refuse("a", "job_closed", "This job is closed.", 0)

        assertEquals(listOf("b", "c"), outbox.first(100).map { it.id })
        assertEquals(listOf("c", "b", "a"), outbox.observeAll().first().map { it.id })
        assertEquals(1, outbox.refusedCount())
        assertEquals(2, outbox.pendingCount())
        assertEquals("2024-05-10T09:01:00.000Z", outbox.oldestPending())
    }

    private companion object {
        const val ME = "tech-1"
    }
}
