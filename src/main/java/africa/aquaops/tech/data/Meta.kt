package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

// Response metadata; pagination is absent on non-paginated responses.
@Serializable
data class Meta(
    val requestId: String = "",
    val timestamp: String = "",
    val pagination: Pagination? = null,
)
