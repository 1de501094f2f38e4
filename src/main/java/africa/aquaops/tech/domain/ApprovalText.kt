package africa.aquaops.tech.domain

import africa.aquaops.tech.data.ApprovalView

/** What a tech is told about their own approval, in sentences. Pure, so the
 *  wording is testable. */
object ApprovalText {

    /** The one headline put above a piece of work. A pending approval names its
     *  flow when there is one. */
    fun headline(a: ApprovalView): String = when (a.status) {
        "pending" -> "Waiting for approval" + (a.flow?.label?.let { ": $it" } ?: "")
        "sent_back" -> "Sent back for more work"
        "approved" -> "Approved"
        else -> if (a.flow != null) "Not submitted yet" else "No approval needed"
    }

    /** The reason a manager gave when they sent the work back, else null.
     *
     *  Looks at the current `steps` and the steps of the latest round in
     *  `history`, taking the last rejected step that carries a comment. */
    fun sentBackComment(a: ApprovalView): String? =
        (a.steps + a.history.firstOrNull()?.steps.orEmpty())
            .lastOrNull { it.status == "rejected" && !it.comment.isNullOrBlank() }
            ?.comment
}
