/*
 * Serializable job status record; only key is required, other fields have defaults.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class JobStatusDef(
    val key: String,
    val label: String = "",
    val tone: String = "neutral",
    val terminal: Boolean = false
)
