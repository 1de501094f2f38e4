package africa.aquaops.tech.domain

import kotlinx.serialization.Serializable

/** Maintenance state; every field is optional when decoded. */
@Serializable
data class MaintenanceInfo(
    val active: Boolean = false,
    val message: String? = null,
    val until: String? = null,
)
