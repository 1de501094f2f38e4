package africa.aquaops.tech.domain

import africa.aquaops.tech.data.TenantInfo

/**
 * Sealed, so a when over the result must cover all three cases.
 */
sealed interface CompanyDecision {
    /** No company has this account as a technician. */
    data object NotTechnician : CompanyDecision

    /** Exactly one — log straight in. */
    data class Enter(val company: TenantInfo) : CompanyDecision

    /** Several work companies to choose from. */
    data class Choose(val companies: List<TenantInfo>) : CompanyDecision
}
