package africa.aquaops.tech.domain

/**
 * The data payload of a push: a [notificationId] and event keys.
 */
data class PushData(
    val notificationId: String?,
    val event: String?,
    val link: String?,
    val jobId: String?,
) {
    /**
     * Map the payload to a [Target] without opening anything. An invalid-address email push and
     * any `/profile` link route to the profile area; otherwise a job id, given directly or taken
     * from a `/jobs/<uuid>` link, resolves to that job.
     */
    val target: Target
        get() = when {
            // Checked before link and jobId, so this event reaches the profile even when a job id
            // is present.
            event == "email.my_address_invalid" -> Target.Profile
            link?.startsWith("/profile") == true -> Target.Profile
            jobId != null -> Target.Job(jobId)
            link != null -> {
                // Anchored only at the start, so "/jobs/abc" gives None while a longer id is cut
                // to 36 characters.
                val fromLink = Regex("^/jobs/([0-9a-fA-F-]{36})").find(link)?.groupValues?.get(1)
                if (fromLink != null) Target.Job(fromLink) else Target.None
            }
            else -> Target.None
        }

    companion object {
        /** Build from the raw push data map (keys are the wire names). */
        fun of(data: Map<String, String>): PushData = PushData(
            notificationId = data["notificationId"],
            event = data["event"],
            link = data["link"],
            jobId = data["jobId"],
        )
    }
}
