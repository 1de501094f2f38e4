/*
 * Serializable record tying a flow key and label to service types; missing fields decode to
 * defaults.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class ApprovalFlow(
    val key: String = "",
    val label: String = "",
    val serviceTypes: List<String> = emptyList()
)
