package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * A tenant as described by the server. Every field is optional on the wire
 * and falls back to its default when missing.
 */
@Serializable
data class TenantInfo(
    val id: String = "",
    val slug: String = "",
    val name: String = "",
    val role: String = "",
    val status: String = "active",
    /** Whether the server flags this tenant as available for customer access. */
    val customerAccess: Boolean = false,
    /** Server-provided kind label for this tenant, e.g. "farm" or "hive". */
    val kind: String = "",
    /** Optional flag; `null` when the server does not send it. */
    val technician: Boolean? = null,
)
