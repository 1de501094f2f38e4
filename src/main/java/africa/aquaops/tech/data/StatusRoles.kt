package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * Status roles (strings).
 */
@Serializable
data class StatusRoles(
    val initial: String = "",
    val scheduled: String = "",
    val started: String = "",
    val review: String = "",
    val completed: String = "",
    val paused: String? = null,
)
