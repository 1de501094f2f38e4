/*
 * Turns any failure into one sentence for the screen. API errors are checked in a fixed order
 * against their flags, status and code, and the first match wins.
 */
package africa.aquaops.tech.data

import java.io.IOException

/**
 * What a person should read when something fails.
 */
fun Throwable.plainWords(): String = when (this) {
    is ApiException -> when {
        suspended -> message
        removed -> "You are no longer connected to this company."
        status == 401 -> "Please sign in again."
        status == 429 -> "Too many tries. Wait a moment and try again."
        code == "validation_failed" && details.isNotEmpty() -> details.joinToString(". ") { it.message }
        // Order matters here: a 503 whose code is internal_error gets this unreachable text, not
        // the ref line below.
        status == 502 || status == 503 || status == 504 -> "The service is not reachable right now."
        // Only the first 8 characters of the request id are shown as the reference.
        code == "internal_error" || status >= 500 ->
            "Something went wrong on our side. Try again in a moment." +
                (requestId?.let { " (ref ${it.take(8)})" } ?: "")
        message.isNotBlank() -> message
        else -> "That did not work."
    }
    is WaitingChanges -> message ?: ""
    is IOException -> "No connection. Your changes are kept on this phone and will be sent when the signal is back."
    else -> "Something went wrong."
}
