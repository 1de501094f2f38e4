package africa.aquaops.tech.domain

/** The outcome of handing a file to the server. */
sealed interface UploadOutcome {
    /** Try again later. */
    data object Retry : UploadOutcome

    /** The office has this file. */
    data object Done : UploadOutcome

    /** The office will not take this file. [message] is shown to the user. */
    data class Refused(val message: String) : UploadOutcome

    companion object {
        /** Turns one server response into an [UploadOutcome]. */
        fun of(status: Int, message: String, reason: String? = null): UploadOutcome {
            // Success is checked first, so any reason is ignored. After that, reasons are checked
            // before the status, so a known reason overrides the status.
            if (status in 200..299) return Done
            // These reasons mean "later", not "no".
            if (reason == "visit_not_started" || reason == "upload_in_progress") return Retry
            if (reason == "files_locked") {
                return Refused(message.ifBlank { "This job no longer takes files. The photo is kept on this phone." })
            }
            if (reason == "job_reassigned" || reason == "job_removed") {
                // The server's message is ignored here, and the text matches the 404 case.
                return Refused("Not accepted: this job was reassigned or removed. The photo is kept on this phone.")
            }
            return when (status) {
                // 401 and 426 also mean "later" here, along with 408, 429 and any 5xx.
                429, in 500..Int.MAX_VALUE, 408, 401, 426 -> Retry

                409 -> Refused(message.ifBlank { "This job no longer takes files." })

                // The server's message is never shown for a 413.
                413 -> Refused("The file is too big.")

                404 -> Refused(
                    "Not accepted: this job was reassigned or removed. The photo is kept on this phone.",
                )

                403 -> Refused(message.ifBlank { "You may not add files to this job." })

                // Any other status is a refusal.
                else -> Refused(message.ifBlank { "The office did not accept this file." })
            }
        }
    }
}
