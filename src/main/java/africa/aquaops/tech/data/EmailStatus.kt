/*
 * Serializable email status record, where absent fields decode as "verified" and needing no
 * correction.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class EmailStatus(
    val status: String = "verified",
    val since: String? = null,
    val reason: String? = null,
    val mustCorrect: Boolean = false,
)
