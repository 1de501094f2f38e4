package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/** The evidence categories plus the evidence-related limits and status lists. Absent fields fall
 *  back to the defaults below. */
@Serializable
data class EvidenceCfg(
    val categories: List<EvidenceCategory> = emptyList(),
    val maxFileMb: Int = 15,
    val openStatuses: List<String> = emptyList(),
    val afterWorkStatuses: List<String> = emptyList(),
)
