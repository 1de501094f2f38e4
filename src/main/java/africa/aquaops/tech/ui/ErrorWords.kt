/*
 * Turns any Throwable into toast Words: a ToastKind, a title, an optional detail and, on some
 * results, a trailing true flag. The of function picks by exception type, and api then narrows by
 * ApiException flags, status and code. The signIn function overrides rejected credentials before
 * deferring to of.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.data.ApiException
import africa.aquaops.tech.data.WaitingChanges
import java.io.IOException

/**
 * Plain words for whatever went wrong.
 */
object ErrorWords {
    /**
     * The first matching branch wins, and what shapes only the catch-all title, so of(e, "save")
     * on an unknown error gives "Could not save".
     */
    fun of(e: Throwable, what: String? = null): Words = when (e) {
        is ApiException -> api(e, what)
        is WaitingChanges -> Words(ToastKind.WARNING, "Changes not sent yet", e.message)
        is IOException -> Words(ToastKind.WARNING, "No connection", "Check your internet and try again.", true)
        else -> Words(ToastKind.ERROR, what?.let { "Could not $it" } ?: "Something went wrong", "Try again in a moment.", true)
    }

    private fun api(e: ApiException, what: String?): Words {
        val verb = what?.let { "Could not $it" }
        return when {
            // Account flags are checked before any status, so a suspended user on a 401 still sees
            // "Access paused".
            e.suspended -> Words(ToastKind.WARNING, "Access paused", e.message)
            e.removed -> Words(ToastKind.WARNING, "No longer connected", "You are no longer on this company's team.")
            // A 401 tagged validation_failed skips this branch and falls to the validation branch;
            // the server message shows only when it is nonblank and the code is not unauthorized.
            e.status == 401 && e.code != "validation_failed" -> Words(
                ToastKind.ERROR, verb ?: "Please sign in again",
                e.message.takeIf { it.isNotBlank() && e.code != "unauthorized" },
            )
            // With retryAfterSec = 30, the detail reads "Wait 30 seconds and try again."
            e.status == 429 -> Words(
                ToastKind.WARNING, "Too many tries",
                e.retryAfterSec?.let { "Wait $it seconds and try again." } ?: "Wait a moment and try again.",
                true,
            )
            // The first field detail wins over the general message, and a blank message leaves the
            // detail null.
            e.code == "validation_failed" -> Words(
                ToastKind.ERROR, "Check what you entered",
                e.details.firstOrNull()?.message ?: e.message.takeIf { it.isNotBlank() },
            )
            e.code == "forbidden" -> Words(
                ToastKind.ERROR, "Not allowed",
                e.message.ifBlank { "Your role cannot do this." },
            )
            e.code == "not_found" -> Words(
                ToastKind.WARNING, "Not found",
                "This was removed or is no longer yours.",
            )
            e.code == "conflict" -> Words(
                ToastKind.WARNING, "Changed by someone else",
                e.message.ifBlank { "Refresh and try again." }, true,
            )
            e.code == "module_disabled" || e.code == "limit_reached" -> Words(
                ToastKind.WARNING, "Not in your plan", e.message,
            )
            // These three statuses are checked before the general 500 branch, so a 503 reads
            // "Service unavailable" even when its code is internal_error.
            e.status == 502 || e.status == 503 || e.status == 504 -> Words(
                ToastKind.WARNING, "Service unavailable",
                "We cannot reach the service right now. Try again soon.", true,
            )
            // Server faults carry a short request reference when one is known.
            e.code == "internal_error" || e.status >= 500 -> Words(
                ToastKind.ERROR, "Server problem",
                "Something went wrong on our side." + (e.requestId?.let { " Ref ${it.take(8)}." } ?: ""), true,
            )
            else -> Words(
                ToastKind.ERROR, verb ?: "That did not work",
                e.message.ifBlank { null },
            )
        }
    }

    /** Sign-in wants its own words for rejected credentials. */
    fun signIn(e: Throwable): Words = when {
        // A 400 or 401 counts as bad credentials unless its code is validation_failed, so a 401
        // validation failure goes through of and reads "Check what you entered".
        e is ApiException && (e.status == 401 || e.status == 400) && e.code != "validation_failed" ->
            Words(ToastKind.ERROR, "Could not sign in", "Wrong email or password.")
        else -> of(e, "sign in")
    }
}
