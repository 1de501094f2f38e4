package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/** Access and refresh token pair. */
@Serializable
data class Tokens(val accessToken: String, val refreshToken: String)
