package africa.aquaops.tech.domain

/** Result of the site check. [source] says where the judgement came from. */
data class SiteCheckResult(
    val state: SiteState,
    val distanceM: Int?,
    val accuracyM: Int?,
    val reason: String? = null,
    val source: String = "phone",
)
