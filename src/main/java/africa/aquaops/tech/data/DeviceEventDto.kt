package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/** Wire shape `{id,type,at,jobId?}`. */
@Serializable
data class DeviceEventDto(
    val id: String,
    val type: String,
    val at: String,
    val jobId: String? = null,
)
