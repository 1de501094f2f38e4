/*
 * Checks the pure rules for office announcements: how each one's severity, dismissible and
 * acknowledge flags pick a display kind, how a list is filtered and ordered into a queue, which
 * entry becomes the modal and which stay banners, and how the local state records closed ids and
 * pending receipts. Local state changes return new values, and a call that changes nothing returns
 * the very same instance, which the assertSame checks depend on.
 */
package africa.aquaops.tech.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class AnnouncementsTest {
    /**
     * Builds an announcement that varies only the fields these rules read; the ordering case
     * passes its own sortable timestamps.
     */
    private fun a(id: String, severity: String = "info", dismissible: Boolean = true, ack: Boolean = false, at: String = "") =
        Announcement(id = id, severity = severity, dismissible = dismissible, requireAcknowledge = ack, createdAt = at)

    @Test
    fun theKindFollowsAcknowledgeThenDismissibleThenSeverity() {
        // Acknowledgement outranks the other flags: needing it makes a modal, while a
        // non-dismissible critical one without it stays a persistent banner.
        assertEquals(AnnouncementKind.MODAL_ACKNOWLEDGE, Announcements.kindOf(a("1", dismissible = false, ack = true)))
        assertEquals(AnnouncementKind.BANNER_PERSISTENT, Announcements.kindOf(a("1", "critical", dismissible = false)))
        assertEquals(AnnouncementKind.BANNER_DISMISSIBLE, Announcements.kindOf(a("1", "info")))
        assertEquals(AnnouncementKind.MODAL_DISMISSIBLE, Announcements.kindOf(a("1", "urgent")))
    }

    @Test
    fun theQueueDropsClosedOnesAndSortsBySeverityThenNewest() {
        val info = a("info", "info", at = "2024-01-03")
        val oldCritical = a("old", "critical", at = "2024-01-01")
        val newCritical = a("new", "critical", at = "2024-01-02")
        val closed = a("closed", "critical", at = "2024-01-09")
        // The closed one is dropped even though it is the newest critical; the two criticals sort
        // newest first, and info comes last despite its later time.
        val q = Announcements.queue(listOf(info, oldCritical, closed, newCritical), AnnouncementLocal(closed = setOf("closed")))
        assertEquals(listOf(newCritical, oldCritical, info), q)
    }

    @Test
    fun theModalIsTheFirstBlockingOneAndTheRestAreBanners() {
        val banner = a("b", "critical", dismissible = false)
        val modal = a("m", "warning")
        val info = a("i")
        // m2 appears in neither result: modal returns only the first match, and banners leaves m2
        // out as well.
        val q = listOf(banner, modal, a("m2", "other"), info)
        assertSame(modal, Announcements.modal(q))
        assertEquals(listOf(banner, info), Announcements.banners(q))
        assertNull(Announcements.modal(listOf(banner, info)))
        // Tone turns severity into a colour word; urgent gets the info tone even though it opens a
        // modal.
        assertEquals(listOf("danger", "warning", "info"), listOf("critical", "warning", "urgent").map(Announcements::tone))
    }

    @Test
    fun localStateQueuesEachReceiptOnceAndOnlyClosesWhatMayBeClosed() {
        val seen = AnnouncementLocal().markSeen("x")
        // Marking the same id seen twice returns the same instance, so each id queues one receipt,
        // stored as an id|action string.
        assertSame(seen, seen.markSeen("x"))
        assertEquals(setOf("x|seen"), seen.outbox)
        // Dismiss is refused, returning the same state, when the announcement needs
        // acknowledgement or is not dismissible.
        assertSame(seen, seen.dismiss(a("y", ack = true)))
        assertSame(seen, seen.dismiss(a("y", dismissible = false)))
        val closed = seen.dismiss(a("y")).acknowledge("z")
        assertEquals(setOf("y", "z"), closed.closed)
        assertEquals(setOf("x|seen", "y|dismiss", "z|acknowledge"), closed.outbox)
        // sent removes only the named receipt from the outbox and leaves the closed ids alone.
        assertEquals(setOf("x|seen", "z|acknowledge"), closed.sent("y|dismiss").outbox)
    }

    @Test
    fun pruningKeepsIdsStillListedOrWithAQueuedReceipt() {
        // b stays because its dismiss receipt is still queued, c goes because it is no longer
        // listed and has nothing queued, and seen keeps only listed ids.
        val local = AnnouncementLocal(closed = setOf("a", "b", "c"), seen = setOf("a", "c"), outbox = setOf("b|dismiss", "|seen"))
        assertEquals(AnnouncementLocal(setOf("a", "b"), setOf("a"), local.outbox), local.pruned(setOf("a")))
    }
}
