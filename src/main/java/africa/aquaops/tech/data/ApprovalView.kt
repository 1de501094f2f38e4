/*
 * Serializable snapshot of an approval: flow reference, status, round, current steps and earlier
 * rounds.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * Defaults fill absent fields on decoding: no flow, status "none", round 0, empty lists.
 */
@Serializable
data class ApprovalView(
    val flow: FlowRef? = null,
    val status: String = "none",
    val round: Int = 0,
    val steps: List<ApprovalStep> = emptyList(),
    val history: List<ApprovalRound> = emptyList(),
)
