package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

// A pending request to change to another status.
@Serializable
data class PendingRequestView(
    val id: String = "",
    val toStatus: String? = null,
    val reasonKey: String? = null,
    val note: String? = null,
    val requestedByName: String? = null,
    val createdAt: String? = null,
)
