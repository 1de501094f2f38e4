/*
 * Serializable pair of platform and token strings; neither has a default, so decoding fails if
 * either field is absent.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceBody(val platform: String, val token: String)
