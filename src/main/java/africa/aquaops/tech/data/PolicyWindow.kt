package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/** policyWindow shape:
 *  { days: [...], from: "07:00", to: "19:00" }
 */
@Serializable
data class PolicyWindow(
    val days: List<String> = emptyList(),
    val from: String = "07:00",
    val to: String = "19:00"
)
