package africa.aquaops.tech

/** What a launch intent or push notification asked us to open on top of the main shell. */
data class OpenRequest(
    val jobId: String? = null,
    val inbox: Boolean = false,
    val profile: Boolean = false,
    val jobs: Boolean = false,
)
