package africa.aquaops.tech.data

import kotlinx.serialization.json.Json

val appJson: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        // Null or unknown enum values fall back to property defaults instead of failing.
        coerceInputValues = true
        encodeDefaults = false
        // Null fields are omitted when encoding.
        explicitNulls = false
    }

/**
 * Whether the tenant gets the work surface: the explicit `technician`
 * flag when the server sends it, otherwise any non-blank role other
 * than "client".
 */
fun TenantInfo.isWork(): Boolean = technician
    ?: (role.isNotBlank() && role != "client")
