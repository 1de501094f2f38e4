/*
 * Holds a status snapshot with a required queue length and three optional fields.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires queueLength; the other keys may be absent and then become null.
 */
@Serializable
data class DeviceStatusDto(
    val queueLength: Int,
    val oldestPendingAt: String? = null,
    val offlineSince: String? = null,
    val rejectedUnseen: Int? = null,
)
