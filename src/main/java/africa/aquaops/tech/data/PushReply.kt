/*
 * Serializable push reply; an absent results field decodes as an empty list.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class PushReply(
    val results: List<PushResult> = emptyList(),
)
