package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/** Org **locale** config — the timezone, the date format, the language and
 *  the first day of the week. */
@Serializable
data class LocaleCfg(
    val timezone: String = "Africa/Lagos",
    val dateFormat: String = "dd MMM yyyy",
    val language: String = "en",
    val weekStartsOn: Int = 1,
)
