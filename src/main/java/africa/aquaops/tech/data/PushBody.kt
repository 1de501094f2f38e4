/*
 * Serializable push payload: mutations are required, while device and status default to null.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class PushBody(
    val mutations: List<MutationDto>,
    val device: DeviceDto? = null,
    val status: DeviceStatusDto? = null,
)
