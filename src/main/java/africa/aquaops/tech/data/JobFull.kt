package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * Defaults let a payload carrying only job decode; pendingRequest alone may be null.
 */
@Serializable
data class JobFull(
    val job: JobDto,
    val readings: List<ReadingDto> = emptyList(),
    // Missing evidence decodes to an empty view rather than null.
    val evidence: EvidenceView = EvidenceView(),
    val approval: ApprovalView = ApprovalView(),
    val pendingRequest: PendingRequestView? = null,
)
