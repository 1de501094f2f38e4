package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/** PriorityDef shape: { label, tone } */
@Serializable
data class PriorityDef(
    val label: String = "",
    val tone: String = "neutral"
)
