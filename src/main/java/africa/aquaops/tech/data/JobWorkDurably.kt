package africa.aquaops.tech.data

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Runs [block] to completion even if the calling coroutine is cancelled. */
internal suspend fun durably(block: suspend () -> Unit) {
    // NonCancellable replaces the caller's Job, so caller timeouts cannot interrupt block either.
    withContext(NonCancellable) { block() }
}
