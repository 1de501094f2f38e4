/*
 * Checks how NotificationTarget.of picks where a tapped inbox item leads. A job link holding a
 * UUID comes first, then the profile for an invalid-address event or a profile link, then the
 * first job ref in the item's meta, and otherwise nothing.
 */
package africa.aquaops.tech.domain

import africa.aquaops.tech.data.InboxItem
import africa.aquaops.tech.data.InboxMeta
import africa.aquaops.tech.data.InboxRef
import org.junit.Assert.assertEquals
import org.junit.Test

class NotificationTargetTest {
    private val job = "123e4567-e89b-12d3-a456-426614174000"
    /**
     * The client ref comes first, so a match on j-9 shows refs are chosen by kind, not by
     * position.
     */
    private val jobRefs = InboxMeta(refs = listOf(InboxRef(id = "c-1", kind = "client"), InboxRef(id = "j-9", kind = "job")))

    @Test
    fun aJobLinkWinsOverEverythingElse() {
        val item = InboxItem("1", event = "email.my_address_invalid", link = "/jobs/$job/notes", meta = jobRefs)
        assertEquals(Target.Job(job), NotificationTarget.of(item))
    }

    @Test
    fun anInvalidAddressOrAProfileLinkLeadsToTheProfileBeforeRefs() {
        // The invalid-address type in meta alone leads to the profile, even though a job ref is
        // present.
        assertEquals(Target.Profile, NotificationTarget.of(InboxItem("1", meta = jobRefs.copy(type = "email.my_address_invalid"))))
        assertEquals(Target.Profile, NotificationTarget.of(InboxItem("1", event = "email.my_address_invalid")))
        assertEquals(Target.Profile, NotificationTarget.of(InboxItem("1", link = "/profile/email", meta = jobRefs)))
    }

    @Test
    fun otherwiseTheFirstJobRefOrNothing() {
        // A job link without a UUID is passed over, so the job ref decides.
        assertEquals(Target.Job("j-9"), NotificationTarget.of(InboxItem("1", link = "/jobs/42", meta = jobRefs)))
        assertEquals(Target.None, NotificationTarget.of(InboxItem("1", link = "/jobs/42")))
    }
}
