/*
 * Serializable user record: id is required, email and fullName default empty.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(
    val id: String,
    val email: String = "",
    val fullName: String = "",
)
