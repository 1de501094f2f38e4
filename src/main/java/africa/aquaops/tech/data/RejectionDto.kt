/*
 * Holds one rejection as a serializable value; only id must appear in JSON, and other missing keys
 * decode to their defaults.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class RejectionDto(
    val id: String,
    val type: String = "",
    val reason: String = "",
    val message: String = "",
    val jobId: String? = null,
    val payload: JsonObject = JsonObject(emptyMap()),
    val deviceCreatedAt: String? = null,
    val rejectedAt: String? = null,
)
