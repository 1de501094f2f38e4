/*
 * Checks how a user's list of companies becomes a sign-in decision: with no work company the user
 * is not a technician, a single one is entered directly, and several are offered for choosing in
 * the order given.
 */
package africa.aquaops.tech.domain

import africa.aquaops.tech.data.TenantInfo
import org.junit.Assert.assertEquals
import org.junit.Test

class CompanyChoiceTest {
    // None of these is a work company: a client, a removed one, a flag that says no, no role.
    private val notWork = listOf(
        TenantInfo(id = "client", role = "client"),
        TenantInfo(id = "removed", role = "tech", status = "removed"),
        TenantInfo(id = "flagged", role = "tech", technician = false),
        TenantInfo(id = "blank"),
    )
    /**
     * A client role with technician set to true still counts as a work company, so the flag takes
     * precedence over the role.
     */
    private val d = TenantInfo(id = "d", role = "client", technician = true)
    /**
     * A tech role with no flag and no status also counts as a work company.
     */
    private val e = TenantInfo(id = "e", role = "tech")

    @Test
    fun noWorkCompanyMeansNotATechnician() {
        assertEquals(CompanyDecision.NotTechnician, CompanyChoice.decide(notWork))
    }

    @Test
    fun oneWorkCompanyIsEnteredWithoutAsking() {
        assertEquals(CompanyDecision.Enter(d), CompanyChoice.decide(notWork + d))
    }

    @Test
    fun severalAreOfferedInTheOrderGiven() {
        assertEquals(CompanyDecision.Choose(listOf(e, d)), CompanyChoice.decide(listOf(e) + notWork + d))
    }
}
