package africa.aquaops.tech.data

// A job paired with its site and client, when known, for display.
data class JobView(
    val job: JobDto,
    val site: SiteDto?,
    val client: ClientDto?,
    val waiting: Boolean,
    val sentBack: Boolean = false,
)
