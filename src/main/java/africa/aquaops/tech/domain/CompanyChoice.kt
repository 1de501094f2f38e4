package africa.aquaops.tech.domain

import africa.aquaops.tech.data.TenantInfo
import africa.aquaops.tech.data.isWork

/**
 * Which company a technician is working as.
 *
 * One company is entered straight through. Only with several is the
 * technician asked to choose.
 */
object CompanyChoice {
    fun decide(companies: List<TenantInfo>): CompanyDecision {
        // Only work rows that have not been removed count.
        val work = companies.filter { it.isWork() && it.status != "removed" }
        // No work rows means not a technician. Exactly one is entered without asking. Otherwise
        // every remaining row is offered, in the order given.
        return when {
            work.isEmpty() -> CompanyDecision.NotTechnician
            work.size == 1 -> CompanyDecision.Enter(work.single())
            else -> CompanyDecision.Choose(work)
        }
    }
}
