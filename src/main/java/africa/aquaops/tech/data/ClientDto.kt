/*
 * Serializable client record needing only id; code and name default empty, phone and contact null.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class ClientDto(
    val id: String,
    val code: String = "",
    val name: String = "",
    val phone: String? = null,
    val contactName: String? = null,
)
