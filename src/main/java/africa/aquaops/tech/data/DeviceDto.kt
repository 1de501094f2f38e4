/*
 * Serializable device description; platform defaults to android, appVersion to null.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceDto(
    val id: String,
    val platform: String = "android",
    val appVersion: String? = null,
)
