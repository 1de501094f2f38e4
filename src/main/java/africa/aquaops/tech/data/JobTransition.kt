package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

// A change of a job's state from one status to another, with the roles allowed to perform or request it.
@Serializable
data class JobTransition(
    val key: String = "",
    val from: String,
    val to: String,
    val roles: List<String> = emptyList(),
    val requestRoles: List<String>? = null,
    val label: String? = null,
    val reason: String? = null,
    val reasons: List<String>? = null,
    val reschedule: Boolean? = null,
    val returnAt: String? = null,
    val siteCheck: Boolean? = null,
)
