package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/** One visit on site, from one arrival. */
@Serializable
data class VisitLegDto(
    val number: Int = 0,
    val headedAt: String? = null,
    val arrivedAt: String? = null,
    val leftAt: String? = null,
    val onSiteSec: Int? = null,
    val open: Boolean? = null,
    val kind: String? = null,
    val endedTo: String? = null,
    val reasonKey: String? = null,
    val note: String? = null,
    val returnAt: String? = null,
    val awaySec: Int? = null,
)
