/*
 * Serializable push error; missing code or message decode as empty strings, other absent fields as
 * null.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class PushError(
    val code: String = "",
    val message: String = "",
    val reason: String? = null,
    val current: kotlinx.serialization.json.JsonObject? = null,
    val details: List<Detail>? = null,
)
