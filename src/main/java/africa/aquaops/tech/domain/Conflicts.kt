/*
 * Turns a refused push into a PushOutcome.Refused that carries the effective reason, a message for
 * the technician and a boolean flag. The push type picks a noun for the fallback wording. The
 * effective reason comes from the reason field, or from the code when that field is null or empty.
 * A non-blank office message replaces the fallback for most reasons. A few reasons always use
 * fixed wording instead.
 */
package africa.aquaops.tech.domain

/**
 * Turns a push the office refused into words for the technician.
 *
 * The office's own message is used when it has one; otherwise a
 * fallback names what was not applied.
 */
object Conflicts {
    private val RETRY = setOf("no_stock")

    /**
     * @param serverMessage what the office said; used as-is when not blank.
     * @param reason the answer's newer reason field; when null or empty,
     *   [code] is used instead.
     */
    fun of(type: String, code: String, serverMessage: String, reason: String? = null): PushOutcome.Refused {
        // The noun is slotted into fallback text. For example, "job.finish" gives "Your move was
        // not applied", and an unlisted type gives "change".
        val what = when (type) {
            "job.transition", "job.finish" -> "move"
            "job.note" -> "note"
            "job.part" -> "part"
            "reading.record" -> "reading"
            "job.checklist" -> "checklist"
            else -> "change"
        }

        // Whitespace-only office messages count as blank, so the fallback is used for them.
        fun sayOr(fallback: String): String = serverMessage.ifBlank { fallback }
        // Uses ifEmpty, not ifBlank, so a reason of " " is kept as is. Example: reason null with
        // code "no_stock" gives "no_stock".
        val reason = reason.orEmpty().ifEmpty { code }
        // Every listed reason returns at once. The boolean is true only for no_stock, for conflict
        // on any type other than job.transition, and for validation_failed or invalid when code
        // itself is "validation_failed". So reason "invalid" with code "validation_failed" still
        // yields true.
        when (reason) {
            "newer_version" -> return PushOutcome.Refused(reason, sayOr(
                "Someone else saved the checklist after you. Your answers were not applied.",
            ), false)
            "awaiting_approval" -> return PushOutcome.Refused(reason, sayOr(
                "This job is waiting for approval. It cannot be changed now.",
            ), false)
            "job_cancelled" -> return PushOutcome.Refused(reason, sayOr(
                "This job was cancelled. Your changes were not applied.",
            ), false)
            "job_closed" -> return PushOutcome.Refused(reason, sayOr(
                "This job is closed. Your changes were not applied.",
            ), false)
            "job_changed" -> return PushOutcome.Refused(reason, sayOr(
                "This job was changed by someone else. Your move was not applied.",
            ), false)
            "permission_denied" -> return PushOutcome.Refused(reason, sayOr(
                "You no longer have access to do this. Your changes were not applied.",
            ), false)
            "forbidden" -> return PushOutcome.Refused(reason, sayOr(
                "You no longer have access to do this. Your changes were not applied.",
            ), false)
            "incomplete" -> return PushOutcome.Refused(reason, sayOr(
                "Something required is missing. Your $what was not applied.",
            ), false)
            "files_locked" -> return PushOutcome.Refused(reason, sayOr(
                "This job no longer takes that. Your $what was not applied.",
            ), false)
            "parts_locked" -> return PushOutcome.Refused(reason, sayOr(
                "This job no longer takes that. Your $what was not applied.",
            ), false)
            "part_billed" -> return PushOutcome.Refused(reason, sayOr(
                "This job no longer takes that. Your $what was not applied.",
            ), false)
            "conflict" -> return if (type == "job.part" && serverMessage.isNotBlank()) {
                // For a part conflict, the office's non-blank message is passed through verbatim.
                PushOutcome.Refused(reason, serverMessage, true)
            } else if (type == "job.transition") {
                // A move conflict ignores the office message and always uses this fixed text with
                // false.
                PushOutcome.Refused(reason, "This job was changed by someone else. Your move was not applied.", false)
            } else {
                // Other conflicts use the office message when it is present, otherwise the
                // noun-based fallback, with true.
                PushOutcome.Refused(reason, sayOr(
                    "This job was changed by someone else. Your $what was not applied.",
                ), true)
            }
            "module_disabled" -> return PushOutcome.Refused(reason, sayOr(
                "Your company's plan does not include this.",
            ), false)
            "limit_reached" -> return PushOutcome.Refused(reason, sayOr(
                "Your company's plan does not include this.",
            ), false)
            "job_removed" -> return PushOutcome.Refused(reason, "This job was reassigned or removed. Your changes were not applied.", false)
            "job_reassigned" -> return PushOutcome.Refused(reason, "This job was reassigned or removed. Your changes were not applied.", false)
            "not_found" -> return PushOutcome.Refused(reason, "This job was reassigned or removed. Your changes were not applied.", false)
            "validation_failed", "invalid" -> return PushOutcome.Refused(reason, sayOr(
                "The office did not accept this $what.",
            ), code == "validation_failed")
            "no_stock" -> return PushOutcome.Refused(reason, sayOr(
                "Not enough stock. Your part was not added.",
            ), true)
            else -> {}
        }

        // Any reason not listed above falls through to the generic wording with false.
        return PushOutcome.Refused(reason, sayOr("The office did not accept this $what."), false)
    }
}
