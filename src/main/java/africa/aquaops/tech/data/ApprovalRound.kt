/*
 * Serializable round number with its ApprovalStep list; absent fields decode as 0 or empty.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class ApprovalRound(
    val round: Int = 0,
    val steps: List<ApprovalStep> = emptyList()
)
