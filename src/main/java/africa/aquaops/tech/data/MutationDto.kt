/*
 * Carries one mutation as kotlinx-serializable data; createdAt and needs decode as null when their
 * keys are absent.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class MutationDto(
    val id: String,
    val type: String,
    val payload: JsonObject,
    val createdAt: String? = null,
    val needs: Needs? = null
)
