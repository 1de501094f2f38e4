/*
 * Checks evidence photo rules. Each category's requirement, paired with the count on hand, becomes
 * a view row marked met or not, and each shortfall becomes a Problem keyed by evidence and the
 * category. Whether photos may be added depends on the job's status and on the user's create and
 * amend rights.
 */
package africa.aquaops.tech.domain

import africa.aquaops.tech.data.EvidenceNeed
import africa.aquaops.tech.data.EvidenceRuleView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EvidenceTest {
    @Test
    fun eachNeedIsMetWhenThereAreAtLeastItsMinimum() {
        val have = mapOf("before" to 2, "after" to 1)
        // The label function capitalises the category, and a minimum of 0 is met with no photos.
        val rules = Evidence.rules(
            listOf(EvidenceNeed("before", 2), EvidenceNeed("after", 3), EvidenceNeed("meter", 0)),
            { have[it] ?: 0 },
            { it.replaceFirstChar(Char::uppercase) },
        )
        assertEquals(
            listOf(
                EvidenceRuleView("before", "Before", 2, 2, true),
                EvidenceRuleView("after", "After", 3, 1, false),
                EvidenceRuleView("meter", "Meter", 0, 0, true),
            ),
            rules,
        )
    }

    @Test
    fun shortfallsReadAsHowManyMorePhotos() {
        // Rows that are met give nothing. The shortfall is the minimum minus the count, so 3
        // needed with 1 on hand asks for 2 more photos, and a shortfall of one uses the singular.
        val problems = Evidence.problems(
            listOf(
                EvidenceRuleView("before", "Before", 2, 2, true),
                EvidenceRuleView("after", "After", 3, 1, false),
                EvidenceRuleView("meter", "Meter", 1, 0, false),
            ),
        )
        assertEquals(
            listOf(
                Problem("evidence.after", "Add 2 more photos under \"After\""),
                Problem("evidence.meter", "Add 1 more photo under \"Meter\""),
            ),
            problems,
        )
    }

    @Test
    fun addingNeedsCreateAndAfterTheWorkAlsoAmend() {
        val open = listOf("on_site")
        val after = listOf("review")
        // In an open status, create alone is enough; in an after-work status, amend is needed too;
        // a status in neither list allows nothing.
        assertTrue(Evidence.canAdd("on_site", open, after, canCreate = true, canAmend = false))
        assertFalse(Evidence.canAdd("on_site", open, after, canCreate = false, canAmend = true))
        assertFalse(Evidence.canAdd("review", open, after, canCreate = true, canAmend = false))
        assertTrue(Evidence.canAdd("review", open, after, canCreate = true, canAmend = true))
        assertFalse(Evidence.canAdd("completed", open, after, canCreate = true, canAmend = true))
    }
}
