/*
 * Serializable per-category snapshot of needed and present counts; met is stored as given, not
 * computed from them.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class EvidenceRuleView(
    val category: String,
    val label: String = "",
    val need: Int = 1,
    val have: Int = 0,
    val met: Boolean = false
)
