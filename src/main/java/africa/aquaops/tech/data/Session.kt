/*
 * Serializable session for a user and tenant; workCompanies has no backing field, so it is
 * refiltered on each read and left out of serialization.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class Session(
    val user: UserInfo,
    val tenant: TenantInfo,
    val mustChangePassword: Boolean = false,
    val companies: List<TenantInfo> = emptyList(),
) {
    /** Only the companies that are work tenants. */
    val workCompanies: List<TenantInfo> get() = companies.filter { it.isWork() }
}
