package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * One step of a request's approval workflow.
 */
@Serializable
data class ApprovalStep(
    val key: String = "",
    val label: String = "",
    /** Who the step is routed to. */
    val by: String = "staff",
    val status: String = "pending",
    val decidedByName: String? = null,
    val decidedAt: String? = null,
    val comment: String? = null,
)
