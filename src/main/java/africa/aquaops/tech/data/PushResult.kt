/*
 * Serializable push outcome for one id; omitted fields default to false or null.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class PushResult(
    val id: String,
    val status: String,
    val duplicate: Boolean = false,
    val error: PushError? = null,
    val pendingRequest: Boolean? = null,
)
