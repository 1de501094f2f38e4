/*
 * Checks MoveRules, which turns a tenant's status and transition tables into the moves a role sees
 * on a job, and sorts jobs into time buckets. A single TenantConfig serves every test. Its
 * transitions feed movesFor, its status order and terminal flags feed openStatuses, and its status
 * roles, tracking statuses and approval flows decide which label, kind and bucket a move or job
 * gets. Moves come back split into primary and more, and the assertions read each move's text,
 * kind and flags through shown.
 */
package africa.aquaops.tech.domain

import africa.aquaops.tech.data.ApprovalFlow
import africa.aquaops.tech.data.JobStatusDef
import africa.aquaops.tech.data.JobTransition
import africa.aquaops.tech.data.JobsCfg
import africa.aquaops.tech.data.StatusRoles
import africa.aquaops.tech.data.TenantConfig
import africa.aquaops.tech.data.TrackingCfg
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MoveRulesTest {
    private val tech = listOf("tech")
    /**
     * Beside the tech's own moves, the table holds a manager-only move, a cancel the tech may only
     * request, and a move to ghost, which is not a defined status. The scheduled test can then
     * show the first and last left out and the cancel downgraded to a request.
     */
    private val cfg = TenantConfig(
        jobStatuses = listOf(
            JobStatusDef("scheduled", "Scheduled"),
            JobStatusDef("en_route", "On the way"),
            JobStatusDef("on_site", "On site"),
            JobStatusDef("paused", "Paused"),
            JobStatusDef("waiting_parts", "Waiting for parts"),
            JobStatusDef("review", "In review"),
            JobStatusDef("completed", "Completed", terminal = true),
            JobStatusDef("cancelled", "Cancelled", tone = "danger", terminal = true),
            JobStatusDef("invoiced", "Invoiced"),
        ),
        jobTransitions = listOf(
            JobTransition(from = "scheduled", to = "en_route", roles = tech),
            JobTransition(from = "scheduled", to = "on_site", roles = tech),
            JobTransition(from = "scheduled", to = "cancelled", roles = listOf("manager"), requestRoles = tech, label = "Cancel job"),
            JobTransition(from = "scheduled", to = "waiting_parts", roles = listOf("manager")),
            JobTransition(from = "scheduled", to = "ghost", roles = tech),
            JobTransition(from = "en_route", to = "on_site", roles = tech),
            JobTransition(from = "en_route", to = "scheduled", roles = tech, reschedule = true, label = "Reschedule"),
            JobTransition(from = "on_site", to = "paused", roles = tech),
            JobTransition(from = "on_site", to = "waiting_parts", roles = tech, reason = "parts"),
            JobTransition(from = "on_site", to = "review", roles = tech),
            JobTransition(from = "on_site", to = "completed", roles = tech),
            JobTransition(from = "paused", to = "en_route", roles = tech),
        ),
        jobs = JobsCfg(StatusRoles(scheduled = "scheduled", started = "on_site", review = "review", completed = "completed", paused = "paused")),
        tracking = TrackingCfg(activeStatuses = listOf("en_route")),
        approvals = listOf(ApprovalFlow("f", serviceTypes = listOf("install"))),
    )

    /** text, kind, cancelling, needsDialog of each move. */
    private fun List<Move>.shown() = map { listOf(it.text, it.kind, it.cancelling, it.needsDialog) }

    @Test
    fun aRoleInBothListsMovesDirectly() {
        // Being in roles gives DIRECT even though tech is also in requestRoles. A role found only
        // in requestRoles gets REQUEST, and a role in neither list, or any role once requestRoles
        // is null, gets no mode.
        val t = JobTransition(from = "a", to = "b", roles = listOf("tech"), requestRoles = listOf("tech", "helper"))
        assertEquals(MoveMode.DIRECT, MoveRules.mode(t, "tech"))
        assertEquals(MoveMode.REQUEST, MoveRules.mode(t, "helper"))
        assertNull(MoveRules.mode(t, "client"))
        assertNull(MoveRules.mode(t.copy(requestRoles = null), "helper"))
    }

    @Test
    fun aFlowIsFoundByServiceType() {
        // Only the install service type has a flow, so a repair job has no approval flow.
        assertTrue(MoveRules.hasFlow(cfg, "install"))
        assertFalse(MoveRules.hasFlow(cfg, "repair"))
    }

    @Test
    fun fromBookedTheTechStartsAndAsksToCancelWhileOtherMovesAreSkipped() {
        // From scheduled the tech gets the trip and the start as primary moves. The cancel,
        // allowed only by request, goes under more with its label turned into an ask, is flagged
        // as cancelling and opens a dialog. The manager-only move and the ghost move are absent.
        val m = MoveRules.movesFor(cfg, "tech", "scheduled", flow = false)
        assertEquals(
            listOf(listOf("Start trip", MoveKind.TRIP, false, false), listOf("Start work", MoveKind.START, false, false)),
            m.primary.shown(),
        )
        assertEquals(listOf(listOf("Ask to cancel job", MoveKind.EXCEPTION, true, true)), m.more.shown())
        assertEquals(MoveMode.REQUEST, m.more.single().mode)
    }

    @Test
    fun onSiteTheFlowDecidesBetweenSubmitAndCompleteAndPauseGoesUnderMore() {
        // The move that carries a reason opens a dialog and stays primary. Without an approval
        // flow the move to completed shows and the one to review does not, and the move to paused
        // is listed under more.
        val noFlow = MoveRules.movesFor(cfg, "tech", "on_site", flow = false)
        assertEquals(
            listOf(
                listOf("Mark waiting for parts", MoveKind.OTHER, false, true),
                listOf("Complete job", MoveKind.COMPLETE, false, false),
            ),
            noFlow.primary.shown(),
        )
        assertEquals(listOf(listOf("Left the site", MoveKind.PAUSE, false, true)), noFlow.more.shown())
        // With a flow, the review move takes the completed move's place, worded as a submit.
        val flow = MoveRules.movesFor(cfg, "tech", "on_site", flow = true)
        assertEquals(listOf("Mark waiting for parts", "Submit for approval"), flow.primary.map { it.text })
    }

    @Test
    fun travellingMovesArriveRescheduleAndComeBack() {
        val onTheWay = MoveRules.movesFor(cfg, "tech", "en_route", flow = false)
        assertEquals(listOf(listOf("I have arrived", MoveKind.ARRIVE, false, false)), onTheWay.primary.shown())
        // The reschedule transition is an exception under more and needs a dialog.
        assertEquals(listOf(listOf("Reschedule", MoveKind.EXCEPTION, false, true)), onTheWay.more.shown())
        // Leaving paused for en_route is the same TRIP kind as leaving scheduled, but worded as a
        // return.
        val back = MoveRules.movesFor(cfg, "tech", "paused", flow = false)
        assertEquals(listOf(listOf("On the way back", MoveKind.TRIP, false, false)), back.primary.shown())
    }

    @Test
    fun openStatusesAreTheNonTerminalOnesBeforeCompleted() {
        // Completed comes seventh in the list, so invoiced, placed after it, is not open, and
        // cancelled is left out as terminal.
        assertEquals(
            setOf("scheduled", "en_route", "on_site", "paused", "waiting_parts", "review"),
            MoveRules.openStatuses(cfg),
        )
        // With completed pointing at a name that is not in the list, every non-terminal status
        // counts as open, invoiced included.
        val noCompleted = cfg.copy(jobs = JobsCfg(StatusRoles(completed = "none")))
        assertTrue("invoiced" in MoveRules.openStatuses(noCompleted))
        assertFalse("cancelled" in MoveRules.openStatuses(noCompleted))
    }

    @Test
    fun bucketsPutStateBeforeTheScheduleReadInTheTenantZone() {
        // Monday noon UTC; the tenant clock is Africa/Lagos, UTC+1.
        val now = Instant.parse("2024-03-11T12:00:00Z").toEpochMilli()
        fun b(status: String, at: String?) = MoveRules.bucketOf(status, at, cfg, now)
        // en_route is a tracking active status, so the job is NOW however old its scheduled time.
        assertEquals(MoveRules.Bucket.NOW, b("en_route", "2024-03-01T08:00:00Z"))
        // on_site is the started status, so it is NOW even without a time.
        assertEquals(MoveRules.Bucket.NOW, b("on_site", null))
        // A time one day before now is OVERDUE.
        assertEquals(MoveRules.Bucket.OVERDUE, b("scheduled", "2024-03-10T12:00:00Z"))
        // 22:30 UTC is 23:30 in the tenant zone, still the same day as noon, so it is TODAY. An
        // hour later is 00:30 the next day there, so it is LATER, though both times fall on the
        // same day in UTC.
        assertEquals(MoveRules.Bucket.TODAY, b("scheduled", "2024-03-11T22:30:00Z"))
        assertEquals(MoveRules.Bucket.LATER, b("scheduled", "2024-03-11T23:30:00Z"))
        // A missing time and a time that does not parse both fall to UNSCHEDULED.
        assertEquals(MoveRules.Bucket.UNSCHEDULED, b("scheduled", null))
        assertEquals(MoveRules.Bucket.UNSCHEDULED, b("scheduled", "soon"))
    }
}
