package africa.aquaops.tech.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Response envelope: { success, message, data, error, meta }. */
@Serializable
data class Envelope(
    val success: Boolean = false,
    val message: String = "",
    val data: JsonElement? = null,
    val error: ErrorBody? = null,
    val meta: Meta? = null,
)
