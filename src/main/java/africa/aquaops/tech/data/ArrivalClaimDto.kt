package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * Arrival claim for one leg of a job. Every field has a default, so missing keys decode to safe values.
 */
@Serializable
data class ArrivalClaimDto(
    val jobId: String = "",
    val leg: Int = 1,
    val toStatus: String = "",
    val state: String = "unknown",
    val distanceM: Int? = null,
    val accuracyM: Int? = null,
    val source: String = "",
    val positionAt: String? = null,
    val reason: String? = null,
    val claimedAt: String = "",
    val verified: Boolean = false,
)
